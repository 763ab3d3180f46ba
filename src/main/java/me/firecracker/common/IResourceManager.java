/*
 * Declares the contract through which shared screens get their view ids, layout ids, two feature
 * switches and one callback, all from an implementing class. Callers ask for an id by its purpose,
 * such as a navigation button, a sign-in field, a picker, a progress view or a tutorial layout,
 * instead of naming resource constants. This lets each implementation map every purpose to its own
 * resources. The interface holds no state and needs no call order.
 */
package me.firecracker.common;

import android.view.View;

public interface IResourceManager {

//View ids
    int get_id_fragment_dashboard();
    /**
     * Ids for the dashboard area: resizable panels, the main scroll view, and the number and date
     * pickers with their panels.
     */
    int get_id_bts();
    int get_id_panel_for_resize();
    int get_id_view_by_resize();
    int get_id_white_panel1();
    int get_id_main_scroll();
    int get_id_num_picker();
    int get_id_date_picker();
    int get_id_datepicker_panel();
    int get_id_numpicker_panel();

    /**
     * Ids for the exam-goal inputs and the update-task controls: cancel, confirm and progress.
     */
    int get_id_desired_score();
    int get_id_date_of_exam();
    int get_id_update_task_cancel();
    int get_id_update_task_button();
    int get_id_update_task_progress();

    /**
     * Ids for the current task date and the add-subject, next and get-started buttons.
     */
    int get_id_current_task_date();
    int get_id_add_subject_button();
    int get_id_next_button();
    int get_id_getstarted_button();

    /**
     * Ids for the navigation fragment: each button paired with its label, toggle titles paired
     * with checkboxes, and plain action entries.
     */
    int get_id_nav_exam_button();
    int get_id_nav_exam_text();
    int get_id_nav_product_list_button();
    int get_id_nav_product_list_text();
    int get_id_nav_todo_tasks_button();
    int get_id_nav_todo_tasks_text();
    int get_id_nav_topic_search_button();
    int get_id_nav_topic_search_text() ;
    int get_id_nav_intercome_messaging();
    int get_id_nav_account_details();
    int get_id_nav_nightmode_title();
    int get_id_nav_nightmode_checkbox();
    int get_id_nav_tts_title();
    int get_id_nav_tts_checkbox();
    int get_id_nav_study_mode();
    int get_id_nav_share_log();
    int get_id_nav_acknowledgements();
    int get_id_nav_rate();
    int get_id_nav_font_scale();
    int get_id_nav_logout();
    int get_id_app_ver();


    int get_id_logo();


    /**
     * Ids for the sign-in and sign-up forms: fields, separators, field panels, the show/hide
     * password toggle, action buttons and profile inputs.
     */
    int get_id_first_name();
    int get_id_last_name();
    int get_id_email();
    int get_id_password();
    int get_id_password2();
    int get_id_firstname_separator();
    int get_id_lastname_separator();
    int get_id_email_separator();
    int get_id_firstname_panel();
    int get_id_lastname_panel();
    int get_id_email_panel();
    int get_id_password_show_hide();
    int get_id_forgot_button();
    int get_id_signup_button();
    int get_id_message_panel();
    int get_id_email_sign_in_button();
    int get_id_email_sign_up_button();
    int get_id_optin_checkbox();
    int get_id_graduating_year();
    int get_id_university();
    int get_id_class_year();
    int get_id_upcoming_exam();
    int get_id_dragView();
    int get_id_tasklist_panel();

    /**
     * Ids for the login screen, its form and its progress indicator.
     */
    int get_id_login();
    int get_id_login_form();
    int get_id_login_progress();


    /**
     * Ids for the progress views; unlike the others, the first of these has no "id" in its name.
     */
    int get_net_progress();
    int get_id_round_progress();
    int get_id_main_progress_layout();


//layout
    int get_layout_activity_get_ahead_cv();
    /**
     * Layout ids for the main content and the get-ahead screens.
     */
    int get_layout_activity_get_ahead();
    int get_layout_content_main();

    int get_layout_fragment_navigation();

    /**
     * The login layout and the main-content layouts for tablet portrait and landscape
     * orientations.
     */
    int get_layout_activity_login();
    int get_layout_content_main_tablet_portrait();
    int get_layout_content_main_tablet_landscape();

    /**
     * Tutorial layouts: one for step 0 and four for step 2.
     */
    int get_layout_tutorial_0();
    int get_layout_tutorial_2_1();
    int get_layout_tutorial_2_2();
    int get_layout_tutorial_2_3();
    int get_layout_tutorial_2_4();

    int get_layout_activity_pre_signup();
    int get_layout_activity_signup();

//options
    /*
    * Is tutorial 1 enabled
    */
    boolean isTutorial1Enabled();


    /*
    * Is registration enabled
    */
    boolean isSignUpEnabled();

    /**
     *Callback for navigations fragment buttons row
     */
    void NavigationFragment_additionalButtons(View v);
}
