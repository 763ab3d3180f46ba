/*
 * Supplies this app's view ids, layout ids and two feature answers to shared code through
 * IResourceManager. Shared code therefore reads them from this object instead of compiling against
 * this package's R class. Each getter returns one field of this package's generated R class, so
 * the numbers come from this app's resource build. Renaming or removing an id or layout in the XML
 * makes the matching R field disappear, and this class then fails to compile until its getter is
 * changed. The object holds no state, so any number of calls, in any order, give the same values.
 */
package me.firecracker.dailyreview;

import android.view.View;

import me.firecracker.common.IResourceManager;

/**
 * The app's resources for the shared code: each get_id_X returns R.id.X and each get_layout_X
 * returns R.layout.X.
 */
public class DRResourceManager implements IResourceManager {

    /**
     * Id of the dashboard fragment's container, read by shared code that places or finds that
     * fragment.
     */
    @Override
    public int get_id_fragment_dashboard() { return R.id.fragment_dashboard; }

    @Override
    public int get_id_bts() { return R.id.bts; }

    @Override
    public int get_id_panel_for_resize() { return R.id.panel_for_resize; }

    @Override
    public int get_id_view_by_resize() { return R.id.view_by_resize; }

    @Override
    public int get_id_white_panel1() { return R.id.white_panel1; }

    @Override
    public int get_id_main_scroll() { return R.id.main_scroll; }

    /**
     * The next four ids cover the number and date pickers and the panels that hold them. The
     * panels are separate ids from the pickers, so a panel can be shown or hidden apart from the
     * control inside it.
     */
    @Override
    public int get_id_num_picker() { return R.id.num_picker; }

    @Override
    public int get_id_date_picker() { return R.id.date_picker; }

    @Override
    public int get_id_datepicker_panel() { return R.id.datepicker_panel; }

    @Override
    public int get_id_numpicker_panel() { return R.id.numpicker_panel; }

    /**
     * Ids of the two exam settings fields: the wanted score and the exam date.
     */
    @Override
    public int get_id_desired_score() { return R.id.desired_score; }

    @Override
    public int get_id_date_of_exam() { return R.id.date_of_exam; }

    /**
     * The next four ids belong to the task-update controls: cancel, confirm, a progress indicator
     * and the date of the current task.
     */
    @Override
    public int get_id_update_task_cancel() { return R.id.update_task_cancel; }

    @Override
    public int get_id_update_task_button() { return R.id.update_task_button; }

    @Override
    public int get_id_update_task_progress() { return R.id.update_task_progress; }

    @Override
    public int get_id_current_task_date() { return R.id.current_task_date; }

    @Override
    public int get_id_add_subject_button() { return R.id.add_subject_button; }

    @Override
    public int get_id_next_button() { return R.id.next_button; }

    @Override
    public int get_id_getstarted_button() { return R.id.getstarted_button; }

    /**
     * From here to the logout entry, each id is one row of the navigation menu. Several rows come
     * as a button-and-text or title-and-checkbox pair, and each part of a pair is returned on its
     * own.
     */
    @Override
    public int get_id_nav_exam_button() { return R.id.nav_exam_button; }

    @Override
    public int get_id_nav_exam_text() { return R.id.nav_exam_text; }

    @Override
    public int get_id_nav_product_list_button() { return R.id.nav_product_list_button; }

    @Override
    public int get_id_nav_product_list_text() { return R.id.nav_product_list_text; }

    @Override
    public int get_id_nav_todo_tasks_button() { return R.id.nav_todo_tasks_button; }

    @Override
    public int get_id_nav_todo_tasks_text() { return R.id.nav_todo_tasks_text; }

    @Override
    public int get_id_nav_topic_search_button() { return R.id.nav_topic_search_button; }

    @Override
    public int get_id_nav_topic_search_text() { return R.id.nav_topic_search_text; }

    @Override
    public int get_id_nav_intercome_messaging() { return R.id.nav_intercome_messaging; }

    @Override
    public int get_id_nav_account_details() { return R.id.nav_account_details; }

    @Override
    public int get_id_nav_nightmode_title() { return R.id.nav_nightmode_title; }

    /**
     * The night mode and text-to-speech rows each expose their checkbox separately from their
     * title, so the checked state can be read or set directly.
     */
    @Override
    public int get_id_nav_nightmode_checkbox() { return R.id.nav_nightmode_checkbox; }

    @Override
    public int get_id_nav_tts_title() { return R.id.nav_tts_title; }

    @Override
    public int get_id_nav_tts_checkbox() { return R.id.nav_tts_checkbox; }

    @Override
    public int get_id_nav_study_mode() { return R.id.nav_study_mode; }

    @Override
    public int get_id_nav_share_log() { return R.id.nav_share_log; }

    @Override
    public int get_id_nav_acknowledgements() { return R.id.nav_acknowledgements; }

    @Override
    public int get_id_nav_rate() { return R.id.nav_rate; }

    @Override
    public int get_id_nav_font_scale() { return R.id.nav_font_scale; }

    @Override
    public int get_id_nav_logout() { return R.id.nav_logout; }

    /**
     * Ids of the version label and the logo.
     */
    @Override
    public int get_id_app_ver() { return R.id.app_ver; }

    @Override
    public int get_id_logo() { return R.id.logo; }

    /**
     * From here to the opt-in checkbox are the sign-in and sign-up form ids: name, email and two
     * password fields. Each name and email field also has a separator and a panel id, so a whole
     * field row can be handled as one unit.
     */
    @Override
    public int get_id_first_name() { return R.id.first_name; }

    @Override
    public int get_id_last_name() { return R.id.last_name; }

    @Override
    public int get_id_email() { return R.id.email; }

    @Override
    public int get_id_password() { return R.id.password; }

    @Override
    public int get_id_password2() { return R.id.password2; }

    @Override
    public int get_id_firstname_separator() { return R.id.firstname_separator; }

    @Override
    public int get_id_lastname_separator() { return R.id.lastname_separator; }

    @Override
    public int get_id_email_separator() { return R.id.email_separator; }

    @Override
    public int get_id_firstname_panel() { return R.id.firstname_panel; }

    @Override
    public int get_id_lastname_panel() { return R.id.lastname_panel; }

    @Override
    public int get_id_email_panel() { return R.id.email_panel; }

    /**
     * Id of the control that shows or hides the password text.
     */
    @Override
    public int get_id_password_show_hide() { return R.id.password_show_hide; }

    @Override
    public int get_id_forgot_button() { return R.id.forgot_button; }

    @Override
    public int get_id_signup_button() { return R.id.signup_button; }

    @Override
    public int get_id_message_panel() { return R.id.message_panel; }

    @Override
    public int get_id_email_sign_in_button() { return R.id.email_sign_in_button; }

    @Override
    public int get_id_email_sign_up_button() { return R.id.email_sign_up_button; }

    @Override
    public int get_id_optin_checkbox() { return R.id.optin_checkbox; }

    /**
     * Profile fields collected at sign-up: graduating year, university, class year and upcoming
     * exam.
     */
    @Override
    public int get_id_graduating_year() { return R.id.graduating_year; }

    @Override
    public int get_id_university() { return R.id.university; }

    @Override
    public int get_id_class_year() { return R.id.class_year; }

    @Override
    public int get_id_upcoming_exam() { return R.id.upcoming_exam; }

    /**
     * Id of the draggable view and of the task list panel it sits with.
     */
    @Override
    public int get_id_dragView() { return R.id.dragView; }

    @Override
    public int get_id_tasklist_panel() { return R.id.tasklist_panel; }

    /**
     * Ids of the login container, its form, and the progress shown while signing in.
     */
    @Override
    public int get_id_login() { return R.id.login; }

    @Override
    public int get_id_login_form() { return R.id.login_form; }

    @Override
    public int get_id_login_progress() { return R.id.login_progress; }

    /**
     * Returns a view id from R.id, as the get_id_ methods do, even though its name has no id_
     * part.
     */
    @Override
    public int get_net_progress() { return R.id.net_progress; }

    /**
     * Ids of the round progress view and the layout that holds the main progress display.
     */
    @Override
    public int get_id_round_progress() { return R.id.round_progress; }

    @Override
    public int get_id_main_progress_layout() { return R.id.main_progress_layout; }

    /**
     * From here on, each getter returns a layout resource, to be inflated, and not a view id.
     */
    @Override
    public int get_layout_activity_get_ahead_cv() { return R.layout.activity_get_ahead_cv; }

    @Override
    public int get_layout_activity_get_ahead() { return R.layout.activity_get_ahead; }

    @Override
    public int get_layout_content_main() { return R.layout.content_main; }

    @Override
    public int get_layout_fragment_navigation() { return R.layout.fragment_navigation; }

    @Override
    public int get_layout_activity_login() { return R.layout.activity_login; }

    /**
     * Separate main-content layouts for tablets in portrait and in landscape, so a caller can pick
     * one by orientation.
     */
    @Override
    public int get_layout_content_main_tablet_portrait() { return R.layout.content_main_tablet_portrait; }

    @Override
    public int get_layout_content_main_tablet_landscape() { return R.layout.content_main_tablet_landscape; }

    /**
     * Tutorial page layouts: the first page and four numbered pages of a second series.
     */
    @Override
    public int get_layout_tutorial_0() { return R.layout.tutorial_0; }

    @Override
    public int get_layout_tutorial_2_1() { return R.layout.tutorial_2_1; }

    @Override
    public int get_layout_tutorial_2_2() { return R.layout.tutorial_2_2; }

    @Override
    public int get_layout_tutorial_2_3() { return R.layout.tutorial_2_3; }

    @Override
    public int get_layout_tutorial_2_4() { return R.layout.tutorial_2_4; }

    @Override
    public int get_layout_activity_pre_signup() { return R.layout.activity_pre_signup; }

    @Override
    public int get_layout_activity_signup() { return R.layout.activity_signup; }

    /**
     * Fixed answer: this app always reports the first tutorial as enabled.
     */
    @Override
    public boolean isTutorial1Enabled() { return true; }

    /**
     * Fixed answer: this app always reports sign-up as enabled.
     */
    @Override
    public boolean isSignUpEnabled() { return true; }

    /**
     * Leaves the given navigation view untouched. It never reads v, so a null argument does no
     * harm here.
     */
    @Override
    public void NavigationFragment_additionalButtons(View v) {
        // Every row of the side menu is wired by the shared NavigationFragment.
    }
}
