/*
 * Wraps the app's calls to the study service's REST endpoints in one shared object. Each public
 * method checks for a signed-in User, builds an HTTPQuery (URL, headers with the access token,
 * parameters in the URL, form body or JSON body) and sends it. Replies are handled in two steps:
 * onResponseBackgroundThread parses the body into the model stores (User, ExamStore,
 * TopicsMarksStore, ProductStore, PrioritiesStore) and returns a flag that onResponseMainThread
 * receives as backgroundResult and uses to report to the caller's OnResponseListener. Failed
 * replies go through checkResponse, which sends an expired token to the login screen and shows a
 * dialog for server errors. Hosts come from a saved local base_url, or else from the test-server
 * flag.
 */
package me.firecracker.common.Network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.DBHelper;
import me.firecracker.common.Model.LectureCache;
import me.firecracker.common.Model.MyDatabase;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet.Kind;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamBlockSessionInterruption;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.task.PrioritiesStore;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.HTTPQuery.Headers;
import me.firecracker.common.Network.HTTPQuery.Parameters;
import me.firecracker.common.Network.HTTPQuery.ParametersType;
import me.firecracker.common.Network.HTTPQuery.Response;
import me.firecracker.common.Network.HTTPQuery.ResponseListener;
import me.firecracker.common.Network.HTTPQuery.StatusCode;
import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.AnalyticsEvent;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.DebugLog;
import me.firecracker.common.utils.FileUtils;
import me.firecracker.common.utils.StoreUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI {
    private static final String LOG_TAG = "ServerAPI";

    /**
     * Passed to topicSearch's onFinish as someobj. topics holds one Topic per entry of the reply's
     * "hits" array for the requested offset and limit window. total is the reply's "total" count,
     * so a caller can page by raising offset until it reaches total.
     */
    public static class TopicSearchResult {
        public Topic[] topics;
        public int total;
    }

    /**
     * Created lazily by getInstance and never replaced, so the two listener collections below are
     * shared by every caller in the process.
     */
    private static ServerAPI instance = null;
    /**
     * Callbacks parked for the assignments request. getAssignments moves them into the listener
     * list of the request it starts and then empties this list, so a parked callback is notified
     * by at most one request.
     */
    private ArrayList<OnResponseListener> mgetAssignmentsOnFinishListeners = new ArrayList<OnResponseListener>();
    /**
     * Maps an assignment id to the callbacks waiting for that assignment's questions. A non-empty
     * list means a GET for that id has been started. getQuestionsForAssignment appends to the
     * list, and the main-thread handler removes the entry before it notifies every callback in it.
     */
    private HashMap<Integer, ArrayList<OnResponseListener>> mgetQuestionsForAssignmentOnFinishListeners = new HashMap<Integer, ArrayList<OnResponseListener>>();

    /**
     * Builds the instance on the first call, and every later call returns that same object.
     */
    public static ServerAPI getInstance() {
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }


    private ServerAPI() {
    }

    /**
     * Reads the signed-in user from User's static state on each call. Nothing is cached here, so
     * the guards in every request see a logout or login at once.
     */
    public User getCurrentUser() {
        return User.getCurrentUser();
    }


    /**
     * Static and process-wide. After setAlwaysRequest(true), canRequest reports true for every
     * caller even with no signed-in user, until the flag is set back to false.
     */
    private static boolean isAlwaysRequest = false;
    /**
     * Returns true when the override flag is set or a current user exists. For example, with no
     * user and the flag false it returns false, and with no user and the flag true it returns
     * true.
     */
    public boolean canRequest() {
        Log.e(LOG_TAG,"canRequest isAlwaysRequest="+isAlwaysRequest+" getCurrentUser="+(getCurrentUser() != null));
        if(isAlwaysRequest) return true;

        return (getCurrentUser() != null);
    }

    public static void setAlwaysRequest(boolean enable){
        Log.e(LOG_TAG,"setAlwaysRequest 1 isAlwaysRequest="+isAlwaysRequest+" enable="+enable);
        isAlwaysRequest = enable;
        Log.e(LOG_TAG,"setAlwaysRequest 2 isAlwaysRequest="+isAlwaysRequest);
    }

    /**
     * Uploads the unsynced recalls first and wipes local state only afterwards, so answers given
     * offline reach the server before the database that holds them is reset. syncRecalls reports
     * true even when the upload fails, so the wipe runs in every case.
     */
    public void deleteCurrentUser(final Runnable onFinish) {
        syncRecalls(new OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                // Session and storage auth are cleared first, then the persisted user, the
                // database, cached images, the lecture cache, the exam store and the analytics
                // identity. onFinish runs last, so a caller that navigates away knows all of this
                // is already gone.
                TheApp.getInstance().logout();
                TheApp.getInstance().getFirebaseStorage().unauth();
                User.clearUser();
                DBHelper.ResetAll();
                Attachment.clearImages();
                LectureCache.getInstance().reset();
                ExamStore.getInstance().delete();
                TheApp.getInstance().getAnalytics().logout();
                if(onFinish != null){
					onFinish.run();
				}
			}
		});
	}

    /**
     * The "base_url" setting (preferences file "server"), e.g. "http://127.0.0.1:8080", points all
     * hosts at one local server; null when unset.
     */
    public static String getLocalServerURL(){
        return TheApp.getStaticApplicationContext().getSharedPreferences("server", 0).getString("base_url", null);
    }

    /**
     * Chooses the host for the older /api endpoints. A saved base_url takes priority; otherwise
     * the test-server flag picks one of the two fixed hosts.
     */
    private static String getBaseURL(){
        if(getLocalServerURL() != null) return getLocalServerURL();
        if(TheApp.isTestServer())
            return "https://bts.studyapp.example";
        else
            return "https://med.studyapp.example";
    }

    /**
     * Decides by substring, so this is also true when a saved local base_url contains "bts".
     */
    public boolean isBTS(){
        return getBaseURL().contains("bts");
    }

    /**
     * Appends "/api/" and the point. For example, point "sessions" gives the chosen host followed
     * by /api/sessions.
     */
    private String getURLForAPIPoint(String point){
        return getBaseURL() + "/api/"+ point;
    }

    /**
     * Defaults to version 1. daily-cvs and the two topic stats calls use this overload; the other
     * calls pass version 2 explicitly.
     */
    private String getC4URLForAPIPoint(String point){
        return getC4URLForAPIPoint(point, 1);
    }

    /**
     * With a local base_url the result is that base plus /api/v{version}/{point}; otherwise the
     * test flag picks the integration or production host. For example, point "assignments" with
     * version 2 ends in /api/v2/assignments. The point may already hold a query string, such as
     * "scorecard?product_ids=[1]", which then ends up after the versioned path.
     */
    private String getC4URLForAPIPoint(String point, int version){
        if(getLocalServerURL() != null) return getLocalServerURL() + "/api/v" + version + "/" + point;
        String url = "";
        if(TheApp.isTestServer()) {
            url += "https://c4-integration";
        } else {
            url += "https://c4-production";
        }

        url +=  ".studyapp.example/api/v" + version + "/" + point;

        return url;
    }

    /**
     * Annotation endpoints have no /api prefix. The point goes straight after the fixed host,
     * which already ends in a slash, or after base_url plus a slash when a local server is set.
     */
    private String getAnnotationURLForAPIPoint(String point){
        if(getLocalServerURL() != null) return getLocalServerURL() + "/" + point;
        String url = "";
        if(TheApp.isTestServer()) {
            url += "https://as-integration.studyapp.example/";
        } else {
            url += "https://as-master.studyapp.example/";
        }

        return url+point;
    }

    /**
     * Blog article links always use the fixed blog host, even when a local base_url is set.
     */
    private static String blogURLForPoint(String point){
        return "http://blog.studyapp.example/students/" + point;
    }

    static public Uri URLForScorecardExplanation(){
        return Uri.parse(blogURLForPoint("previewing-dedicated-test-prep-mode-part-2-your-mastery-scorecard"));
    }

    static public Uri URLForStudyModeExplanation(){
        return Uri.parse(blogURLForPoint("get-ready-dedicated-test-prep-mode"));
    }

    /**
     * A null response, which is what callers get when nothing came back, counts as failure;
     * otherwise the status code decides.
     */
    public  static boolean isSuccess(HTTPQuery.Response response) {
		return response != null && response.getStatusCode().isSuccess();
	}
	/**
	 * Returns -1 for a null response. Comparisons against real codes such as 401 or 403 then fail,
	 * and callers fall through to their generic branch.
	 */
	private static int getResponseCode(HTTPQuery.Response response) {
		return response != null ? response.getStatusCode().getCode() : -1;
	}

    /**
     * Fires three independent requests with no callbacks. They may finish in any order, and each
     * writes into its own store: profiles and preferences go on the user, marks go into
     * TopicsMarksStore.
     */
    public void refreshUserData() {
        getProfiles(null);
	    getPreferences(null);
        getTopicsMarks(null);
	}

	// Methods
	// ---------------------------------------------------------------------

    public LoginResult singInWithRefreshTokenInThisTask(String token) {
        Log.d(LOG_TAG, "singInWithRefreshTokenInThisTask");
        return singInInThisTask(new Parameters().add("refresh_token", token));
    }

    /**
     * Records a Facebook login analytics event that is marked successful only when the result is
     * OK.
     */
    public LoginResult singInWithFacebookTokenInThisTask(String facebookToken) {
        Log.d(LOG_TAG, "singInWithFacebookTokenInThisTask");
        LoginResult result = singInInThisTask(new Parameters().add("facebook_access_token", facebookToken));
        TheApp.getInstance().getAnalytics().trackLoginEvent(AnalyticsEvent.SignType.facebook, result == LoginResult.OK);
        return result;
    }

    /**
     * Username and password are URL-encoded before they are added, so a password such as "a b&c"
     * is sent as "a+b%26c". If encoding throws, the catch records a failed email login and returns
     * FAIL.
     */
    public LoginResult singInWithLoginInThisTask(String login, String password) {
        Log.d(LOG_TAG, "singInWithLogin login=" + login);
        LoginResult result;
        try {
            result = singInInThisTask(new Parameters().add("username", URLEncoder.encode(login, "UTF-8")).add("password", URLEncoder.encode(password, "UTF-8")));
            TheApp.getInstance().getAnalytics().trackLoginEvent(AnalyticsEvent.SignType.email, result == LoginResult.OK);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            TheApp.getInstance().getAnalytics().trackLoginEvent(AnalyticsEvent.SignType.email, false);
            result = LoginResult.FAIL;
        }
        return result;
    }

	/**
	 * Posts the credentials to the sessions endpoint and maps the outcome. Any 2xx stores the
	 * returned session through User.updateByJson and yields OK. Otherwise the code decides: the
	 * StatusCode value for an SSL handshake failure gives SSLHandshakeException, 403 gives
	 * MembershipExpired, 401 gives Unauthorized, and a null response (code -1) or any other code
	 * gives FAIL.
	 */
	private LoginResult singInInThisTask(Parameters parameters) {
		HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getURLForAPIPoint("sessions"));
		query.setHeaders(new Headers(null).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/vnd.api+json"));
		query.addParameters(parameters);

        LoginResult result;
		Response response = query.queryInThisThread();
		if(response != null) {
			Log.e(LOG_TAG, "singInInThisTask.onResponse statusCode=" + response.getStatusCode().toString());
            DebugLog.getInstance().Log("singInInThisTask.onResponse statusCode=" + response.getStatusCode().toString());
        }
		if (response != null && isSuccess(response)) {
            try {
                // Parse failures are only printed. The login is still reported as OK because the
                // server accepted the credentials.
                JSONObject json = new JSONObject(response.getRawData());
                User.updateByJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            result = LoginResult.OK;
        } else {
            if(getResponseCode(response) == HTTPQuery.StatusCode.SC_SSLHandshakeException){
                result = LoginResult.SSLHandshakeException;
            }else if(getResponseCode(response) == 403){
                result = LoginResult.MembershipExpired;
            }else if(getResponseCode(response) == 401){
                result = LoginResult.Unauthorized;
            }else{
				result = LoginResult.FAIL;
			}
		}
		return result;
	}
	
	/**
	 * Builds the body from the sign-up details as JSON, then adds the email as given and both
	 * passwords URL-encoded. The opt-in flag is written into signUpDetails before serialising, so
	 * the caller's object changes. A JSONException from toJSONObject reaches the caller instead of
	 * becoming a result.
	 */
	public SignUpResult singUpWithLoginInThisTask(String email, String password, String password2, SignUpDetails signUpDetails, Boolean optinCheckbox) throws JSONException {
		Log.d(LOG_TAG, "singUpWithLogin email=" + email);
		SignUpResult result;
		try {
            signUpDetails.marketing_opt_in = optinCheckbox;
			result = singUpInThisTask(Parameters.createParametersByJSON(signUpDetails.toJSONObject()).add("email", email).add("password", URLEncoder.encode(password, "UTF-8")).add("password_confirmation", URLEncoder.encode(password2, "UTF-8")));
			if(result == SignUpResult.OK)
                TheApp.getInstance().getAnalytics().trackFinishSignUpEvent(AnalyticsEvent.SignType.email);
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = SignUpResult.FAIL;
		}
		return result;
	}
	
	/**
	 * Uses the same body as email sign-up, but with the Facebook token instead of credentials.
	 * Analytics records only a finished sign-up, never a failed one.
	 */
	public SignUpResult singUpWithFacebookTokenInThisTask(String facebookToken, SignUpDetails signUpDetails) throws JSONException {
		Log.d(LOG_TAG, "singUpWithFacebookTokenInThisTask");
		SignUpResult result = singUpInThisTask(Parameters.createParametersByJSON(signUpDetails.toJSONObject()).add("facebook_access_token", facebookToken));
		if(result == SignUpResult.OK)
            TheApp.getInstance().getAnalytics().trackFinishSignUpEvent(AnalyticsEvent.SignType.facebook);
        return result;
	}
	
	/**
	 * Sends the account JSON in the request body on the calling thread, as sign-in does. A 2xx
	 * stores the returned user and gives OK; 422 gives UnprocessableEntity, 409 UserExists and 406
	 * NotAcceptable406. Any other code, including no response, gives FAIL.
	 */
	private SignUpResult singUpInThisTask(Parameters parameters) {
		HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getURLForAPIPoint("accounts"));
		query.setHeaders(new Headers(null).add("Accept", "application/vnd.studyapp+json;version=11").add("Accept-Encoding", "gzip, deflate").add("Content-type", "application/json"));
		query.setParametersType(ParametersType.IN_JSONBODY);
		query.addParameters(parameters);
        SignUpResult result;

		Response response = query.queryInThisThread();
		if(response != null)
            Log.e(LOG_TAG, "singUpInThisTask.onResponse statusCode=" + response.getStatusCode().toString());
		if (response != null && isSuccess(response)){
            try {
                JSONObject json = new JSONObject(response.getRawData());
                User.updateByJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            result = SignUpResult.OK;
		}else{
			if(getResponseCode(response) == 422){
				result = SignUpResult.UnprocessableEntity;
			}else if(getResponseCode(response) == 409){
				result = SignUpResult.UserExists;
			}else if(getResponseCode(response) == 406){
				result = SignUpResult.NotAcceptable406;
			}else{
				result = SignUpResult.FAIL;
			}
		}
		return result;
	}

	/**
	 * Asks the server to start a password reset for the email, sent as {"password_reset":
	 * {"email": ...}} in the JSON body. onFinish is required because it is called without a null
	 * check. A failed reply also goes through checkResponse on the main thread.
	 */
	public void resetPassword(String email, final OnResponseListener onFinish) {
		Log.d(LOG_TAG, "resetPassword email=" + email);
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getURLForAPIPoint("password_resets"));
		query.setHeaders(new Headers(null).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json"));
		query.setParametersType(ParametersType.IN_JSONBODY);
		
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
			onFinish.OnResponse(false, null);
			return;
		}
		query.addParameters(new Parameters().add("password_reset", parameters));

        Log.d(LOG_TAG, "resetPassword query");
		query.query(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				Log.e(LOG_TAG, "resetPassword.onResponseBackgroundThread statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				return true;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				Log.e(LOG_TAG, "resetPassword.onResponseMainThread statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					onFinish.OnResponse(true, null);
				} else {
					onFinish.OnResponse(false, null);
		            checkResponse(query, response);
				}
			}
		}, true);
	}

    public void postAheadCount(final Kind kind, final int count, final OnResponseListener onFinish, OnErrorResponseListener onError) {
        Log.d(LOG_TAG, "postAheadCount" );

        Parameters pars = null;
        try {
            JSONObject json = new JSONObject();
            json.put("kind", kind.name());
            json.put("question_count", count);
            pars = new Parameters().add("todo", json);
        } catch (JSONException e) {
			e.printStackTrace();
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}
        Log.d(LOG_TAG, "postAheadCount pars=" + pars.toJSONObject().toString() );
        getAssignments(-1, HTTPQuery.Method.POST, pars, ParametersType.IN_JSONBODY, onFinish, onError, true);
	}

    public void updateAssignments(OnResponseListener onFinish, OnErrorResponseListener onError) {
        Log.d(LOG_TAG, "updateAssignments" );
		Parameters pars = null;
		try {
            JSONObject json = new JSONObject();
            json.put("kind", "daily_review");
            pars = new Parameters().add("todo", json);
        } catch (JSONException e) {
			e.printStackTrace();
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}
        Log.d(LOG_TAG, "updateAssignments pars=" + pars.toJSONObject().toString() );
        getAssignments(-1, HTTPQuery.Method.POST, pars, ParametersType.IN_JSONBODY, onFinish, onError, true);
	}

    /**
     * Creates a one-topic "sss" task with the defaults of the short createTask overload: all three
     * playlist types and every answer category.
     */
    public void createSSSTask(Topic topic, OnResponseListener onFinish) {
        createTask("sss", -1, StoreUtils.makeSet(topic.getId()), onFinish);
    }

    public void createSSSTask(Set<Integer> topic_ids, int[] playlist_types, boolean includeUnanswered, boolean includeLow, boolean includeModerate , boolean includeHigh, OnResponseListener onFinish) {
        createTask("sss", -1, topic_ids, playlist_types, includeUnanswered, includeLow, includeModerate, includeHigh, onFinish);
    }

    /**
     * related_assignment_id links the new refresh task to an existing assignment. It is sent in
     * the body and also given to createAssignmentWithJSON when the reply is parsed.
     */
    public void createRefreshTask(int related_assignment_id, Set<Integer> topic_ids, OnResponseListener onFinish) {
        createTask("refresh", related_assignment_id, topic_ids, onFinish);
    }

    /**
     * Fills in defaults for callers that choose only topics: playlist types 1, 2 and 3, and all
     * four include flags true.
     */
    private void createTask(String kind, int related_assignment_id, Set<Integer> topic_ids, OnResponseListener onFinish) {
        int[] playlist_types = {1,2,3};
        boolean includeUnanswered = true;
        boolean includeLow = true;
        boolean includeModerate = true;
        boolean includeHigh = true;
        createTask(kind, related_assignment_id, topic_ids, playlist_types, includeUnanswered, includeLow, includeModerate, includeHigh, onFinish);
    }

    private void createTask(String kind, int related_assignment_id, Set<Integer> topic_ids, int[] playlist_types, boolean includeUnanswered, boolean includeLow, boolean includeModerate , boolean includeHigh, OnResponseListener onFinish) {
        Log.d(LOG_TAG, "createRefreshTask" );
        if(topic_ids.size() == 0){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        Parameters pars = null;
        try {
            JSONObject json = new JSONObject();
            json.put("kind", kind);

            JSONArray jarr = new JSONArray();
            for(int topic_id:topic_ids){
                jarr.put(topic_id);
            }
            json.put("topic_ids", jarr);

            JSONArray playlist_types_json = new JSONArray();
            for(int type:playlist_types){
                playlist_types_json.put(type);
            }
            json.put("playlist_types", playlist_types_json);

            json.put("include_unanswered",  includeUnanswered);
            json.put("include_low",         includeLow);
            json.put("include_moderate",    includeModerate);
            json.put("include_high",        includeHigh);
            json.put("app",        "mobile:android");

            if(related_assignment_id != -1)
                json.put("related_assignment_id", related_assignment_id);

            pars = new Parameters().add("todo", json);
        } catch (JSONException e) {
            e.printStackTrace();
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
        Log.d(LOG_TAG, "createRefreshTask pars=" + pars.toJSONObject().toString() );
        getAssignments(related_assignment_id, HTTPQuery.Method.POST, pars, ParametersType.IN_JSONBODY, onFinish, null, true);
    }

    /**
     * Deletes the assignment on the server. The background step removes it from the current user's
     * list only after a 2xx, so the local list follows the server. A null assignment reports false
     * at once; with no signed-in user nothing is sent and onFinish is not called.
     */
    public void deleteAssignment(final Assignment assignment, final OnResponseListener onFinish) {
        if(assignment == null){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

		User user = getCurrentUser();
        if(user != null) {
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.DELETE, getC4URLForAPIPoint("assignments/"+assignment.getId(),2) );
            query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/json").add("Content-type", "application/json"));
            query.query(new ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "deleteAssignment.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        User user = getCurrentUser();
                        if(user != null)
                            user.removeFromAssignments(assignment);
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }
                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if(onFinish != null) onFinish.OnResponse(backgroundResult, response);
                }
            });
        }
	}

    /**
     * Refreshes the assignment list with a GET and, when that succeeds, uploads pending recalls
     * through syncRecalls, whose callback then reaches onFinish. A failed GET reports false and
     * skips the sync. forceQuickUpdate is passed on to getAssignments unchanged.
     */
    public void getTodayAssignments(final OnResponseListener onFinish, boolean forceQuickUpdate) {
        getAssignments(-1, HTTPQuery.Method.GET, null, ParametersType.IN_URL, new OnResponseListener(){
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                if(isOk) {
                    // The sync runs only after the list is fresh, so recalls in newly loaded
                    // assignments are included in the upload.
                    syncRecalls(onFinish);
                }else{
                    if(onFinish != null) onFinish.OnResponse(false, null);
                }
            }
        }, null, forceQuickUpdate);
    }

    private void getAssignments(final int related_assignment_id, final HTTPQuery.Method method, Parameters params, ParametersType parametersType, final OnResponseListener onFinish, final OnErrorResponseListener onError, final boolean forceQuickUpdate) {
		Log.d(LOG_TAG, "getAssignments");

        // Callbacks parked in the shared list join this request's local list, and the shared list
        // is emptied so they are not notified again. A new query starts only when none were
        // parked, which is checked before onFinish is added.
        final ArrayList<OnResponseListener> listeners = new ArrayList<>(mgetAssignmentsOnFinishListeners);
        mgetAssignmentsOnFinishListeners.clear();

        boolean isNeedStart = listeners.size()==0;
        if(onFinish != null) listeners.add(onFinish);

        if(isNeedStart) {
            final HTTPQuery query = new HTTPQuery(method, getC4URLForAPIPoint("assignments", 2) );
            query.addParameters(params);
            query.setParametersType(parametersType);
            User user = getCurrentUser();
            if(user != null) {
                query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/json").add("Content-type", "application/json"));
                query.query(new ResponseListener() {
                    // Set in the background step from a POST reply and passed to the listeners as
                    // someobj. It stays null for GETs and failures.
                    private Assignment mAssignment = null;

                    @Override
                    public boolean onResponseBackgroundThread(Response response) {
                        if(response != null)
                            Log.d(LOG_TAG, "getAssignments.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                        if (response != null && isSuccess(response)) {
                            String raw = response.getRawData();
                            if (getCurrentUser() != null && raw != null) {
                                try {
                                    if(method == HTTPQuery.Method.POST){
                                        JSONObject json = new JSONObject(response.getRawData());
                                        if(json.has("todos")){
                                            mAssignment = getCurrentUser().createAssignmentWithJSON(related_assignment_id, json.getJSONObject("todos"));
                                        } else if(json.has("todo")){
                                            mAssignment = getCurrentUser().createAssignmentWithJSON(related_assignment_id, json.getJSONObject("todo"));
                                        }
                                    }else{
                                        // For a GET, the listeners are told from the Runnable
                                        // given to updateAssignmentsWithJSON. Returning true stops
                                        // the main-thread step from calling them, unless
                                        // forceQuickUpdate is set.
                                        getCurrentUser().updateAssignmentsWithJSON(related_assignment_id, new JSONObject(raw), new Runnable(){
											@Override
											public void run() {
												for (OnResponseListener listener: listeners) {
													listener.OnResponse(true, null);
												}
											}
										});
										return true;
									}
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            checkResponse(query, response);
                        }
                        return false;
                    }

                    @Override
                    public void onResponseMainThread(Response response, boolean backgroundResult) {
                        // backgroundResult is true only for a parsed GET. Every other outcome
                        // reaches onError with the status code, or -1 when there was no reply.
                        if(!backgroundResult && onError != null) {
                            onError.OnErrorResponse(getResponseCode(response));
                        }

                        // With forceQuickUpdate the listeners are also called here for a
                        // successful GET, so they can hear about it both from this loop and from
                        // the Runnable.
                        if(!backgroundResult || forceQuickUpdate){
                            for (OnResponseListener r : listeners) {
                                r.OnResponse(isSuccess(response), mAssignment);
                            }
                        }
				    }
                });
            }
        }
	}

	/**
	 * Loads an assignment's questions, and callers asking for the same assignment at the same time
	 * share one GET: the first caller for an id starts the request and later callers join its
	 * list. assignment must not be null. A signed-in user is required because its token is read
	 * without a check.
	 */
	public void getQuestionsForAssignment(final Assignment assignment, final OnResponseListener onFinish) {
		Log.d(LOG_TAG, "getQuestionsForAssignment Assignment.id="+assignment.getId());

        ArrayList<OnResponseListener> listeners = mgetQuestionsForAssignmentOnFinishListeners.get(assignment.getId());
        if(listeners == null) listeners = new ArrayList<OnResponseListener>();

        boolean needStart = (listeners.size() == 0);
        listeners.add(onFinish);
        mgetQuestionsForAssignmentOnFinishListeners.put(assignment.getId(), listeners);

        if(needStart) {
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("assignments/" + assignment.getId(), 2));
            query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/json").add("Content-type", "application/vnd.api+json"));
            query.query(new ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "getQuestionsForAssignment.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        if (response.getRawData() != null) {
                            try {
                                // The assignment is updated in place, so every waiting callback
                                // receives the same, now filled, object.
                                assignment.updateWithJSON(new JSONObject(response.getRawData()), assignment.getId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    // The list is taken and removed before anyone is notified. A callback that
                    // asks for the same assignment again therefore starts a fresh request instead
                    // of joining one that has finished.
                    ArrayList<OnResponseListener> listeners = mgetQuestionsForAssignmentOnFinishListeners.get(assignment.getId());
                    mgetQuestionsForAssignmentOnFinishListeners.remove(assignment.getId());

                    for (OnResponseListener r : listeners) {
                        r.OnResponse(isSuccess(response), assignment);
                    }
                }
            });
        }
	}

    /**
     * Blocking version of getQuestionsForAssignment, with no shared request and no callback. The
     * passed assignment is updated in place on success, and the caller inspects it afterwards. It
     * runs the query on the calling thread, so it belongs off the Android main thread.
     */
    public void getQuestionsForAssignmentInThisThread(final Assignment assignment) {
        Log.d(LOG_TAG, "getQuestionsForAssignmentInThisThread Assignment.id="+assignment.getId());
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("assignments/" + assignment.getId(), 2));
        query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/json").add("Content-type", "application/vnd.api+json"));
        Response response = query.queryInThisThread();
        if(response != null) {
            Log.d(LOG_TAG, "getQuestionsForAssignmentInThisThread.onResponse statusCode=" + (response != null ? response.getStatusCode().toString() : "null") + " raw=" + (response != null ? response.getRawData() : "null"));
        }
        if (response != null && isSuccess(response)) {
            if (response.getRawData() != null) {
                try {
                    assignment.updateWithJSON(new JSONObject(response.getRawData()), assignment.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            checkResponse(query, response);
        }
    }

    /**
     * Sends the assignment's local progress (start time, completion time and linked exam session)
     * to the server once. onFinish gets false and nothing is sent when there is no user or
     * assignment, or when the assignment is already synced.
     */
    public void patchAssignment(final Assignment assignment, final OnResponseListener onFinish) {
        final User user = getCurrentUser();
        if(user == null || assignment == null        || assignment.isSynced()){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        final Date startedAt  =   assignment.getStartedAt();
        final Date completedAt =  assignment.getCompletedAt();
        final int  examSessionId =     assignment.getExamSessionId();
        // With no start or end date and an exam session id of 0 there is nothing to report, so the
        // patch is skipped with false.
        if(startedAt == null && completedAt == null && examSessionId == 0){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }


        Parameters parameters = null;
        try {
            JSONObject todo = new JSONObject("{\"id\": " + assignment.getId() + ", \"kind\": " + assignment.getKind().name() + ", \"app\": \"mobile:android\"}");
            if(startedAt != null)
                todo.put("started_at",  DateUtils.dateToString(startedAt));
            if(completedAt != null)
                todo.put("completed_at",  DateUtils.dateToString(completedAt));
            if(examSessionId != 0){
				todo.put("exam_session_id",  examSessionId);
			}
           parameters = Parameters.createParametersByJSON(new JSONObject("{\"todo\": " + todo.toString() + "}"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.PATCH, getC4URLForAPIPoint("assignments/"+assignment.getId(), 2));
        query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json").add("Content-type", "application/vnd.api+json"));
        query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        query.addParameters(parameters);

        query.query(new ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "patchAssignment.onResponse statusCode=" + (response != null ? response.getStatusCode().toString() : "null") + " raw=" + (response != null ? response.getRawData() :"null"));
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("patchAssignment", response.getRawData());
					}
                    // The assignment is marked synced only after a 2xx. A failed patch stays
                    // eligible for another call, because the guard at the top skips synced
                    // assignments.
                    assignment.setSynced(true);
                } else {
                    checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null){
					onFinish.OnResponse(backgroundResult, null);
				}
			}
		});
	}

    /**
     * Uploads recalls to the v2 recalls endpoint as a form-encoded body. onFinish and a signed-in
     * user are required, since both are used without null checks.
     */
    public void postRecalls(final Recall[] recalls, final OnResponseListener onFinish) {
        Log.d(LOG_TAG, "postRecalls" );
        for(Recall r:recalls)
            Log.d(LOG_TAG, "------------------- postRecalls recall=" + r.toString() );
        boolean isOld = true;
        if(isOld){
            // Builds a single string "recalls=[r1,r2,...]" from each recall's posting form. With
            // two recalls it is "recalls=[" + first + "," + second + "]"; an empty array gives
            // "recalls=[]". The string is added under an empty parameter name.
            String parameters = "recalls=[";
            for (int i=0;i<recalls.length;i++){
                parameters += recalls[i].toStringForPosting();
                if(i<recalls.length-1) parameters += ",";
            }
            parameters += "]";
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getC4URLForAPIPoint("recalls",2));
            query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/x-www-form-urlencoded; charset=UTF-8"));
            query.setParametersType(HTTPQuery.ParametersType.IN_BODY);
            query.addParameters(new Parameters().add("", parameters));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null && isSuccess(response)) {
                        // Collects the distinct assignment ids in the batch and asks Firebase
                        // storage to refresh those tasks' progress. It is a set, so ten recalls
                        // from one assignment give a single id.
                        HashSet<Integer> assignmentIds = new HashSet<Integer>();
                        for (int i=0; i<recalls.length; i++){
                            assignmentIds.add(recalls[i].getAssignmentId());
                        }
                        TheApp.getInstance().getFirebaseStorage().updateTasksProgress(assignmentIds);
                    }
                    return false;
                }
                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    Log.e(LOG_TAG, "postRecalls.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        onFinish.OnResponse(true, null);
                    } else {
                        onFinish.OnResponse(false, null);
                        checkResponse(query, response);
                    }
                }
            });
        }else{
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getURLForAPIPoint("recalls"));
            JSONArray jarr = new JSONArray();
            for(Recall r:recalls) {
                jarr.put(r.toJSONObject());
            }
            query.addParameters(new Parameters().add("recalls", jarr.toString()));
            query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/vnd.api+json"));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    return false;
                }
                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if(response != null)
                        Log.e(LOG_TAG, "postRecalls.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        onFinish.OnResponse(true, null);
                    } else {
                        onFinish.OnResponse(false, null);
                        checkResponse(query, response);
                    }
                }
            });
        }
    }

    /**
     * Finds each recall not yet synced in the user's daily_review and get_ahead assignments and
     * posts them as one batch. onFinish always gets true, whether the post failed or there was
     * nothing to send, so it only means the attempt is over.
     */
    public void syncRecalls(final OnResponseListener onFinish) {
        User user = getInstance().getCurrentUser();
        final ArrayList<Recall> recalls = new ArrayList<Recall>();
        if(user != null) {
            ArrayList<Assignment> assignments = user.getAssignments();
            if(assignments != null) {
                for (Assignment a : assignments) {
                    // Only daily_review and get_ahead assignments carry recalls sent this way;
                    // other kinds are skipped.
                    if(a != null && a.isKind(Kind.daily_review, Kind.get_ahead)) {
                        IQuestion[] qs = a.getQuestions();

                        if (qs != null) {
                            for (IQuestion q : qs) {
                                Recall r = q.getRecall();
                                // Recalls that are already synced stay out of the batch, so
                                // calling this repeatedly does not resend them.
                                if(r != null && !r.isSynced()) {
                                    recalls.add( q.getRecall());
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no pending recalls nothing is sent and onFinish is called directly.
        if(recalls.size() != 0) {
            postRecalls(recalls.toArray(new Recall[recalls.size()]), new OnResponseListener() {
				@Override
				public void OnResponse(boolean isOk, Object someobj) {
					if(isOk){
						try {
							MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
							// On a successful post each sent recall is marked synced and saved in
							// one transaction, so the flags are written together. closeDatabase
							// runs in the finally block whether or not saving throws.
							sqLiteDatabase.beginTransaction();
							for(Recall r:recalls) {
								r.markAsSynced();
								r.saveToDB(sqLiteDatabase);
							}
							sqLiteDatabase.setTransactionSuccessful();
							sqLiteDatabase.endTransaction();
						} catch (SQLiteException e) {
							e.printStackTrace();
						} finally {
							DBHelper.closeDatabase();
						}
					}
					if(onFinish != null){
						onFinish.OnResponse(true, null);
					}
				}
			});
        } else
            if(onFinish != null){
                onFinish.OnResponse(true, null);
            }
    }


    /**
     * Failure handler that the request methods call with the query and its reply. A null response
     * does nothing. Codes other than an expired token or a server error are left to the caller's
     * own result handling.
     */
    public static void checkResponse(HTTPQuery query, Response response) {
		if(response != null) {
			Log.e(LOG_TAG, "checkResponse message=" + response.getRawData());
			// An expired token is written to the debug log and to crash reporting with the URL and
			// body. The login screen opens only when a saved Activity exists; without one nothing
			// is shown.
			if(getResponseCode(response) == StatusCode.SC_TokenExpired) {
                DebugLog.getInstance().Log("checkResponse(SC_TokenExpired); rc=" + getResponseCode(response) + " url=" + query.getURLWithParam(query.getCurrentUrl()) + " raw=" + response.getRawData());
                TheApp.getInstance().Crashlytics_logException(new Exception("showLoginActivity checkResponse(SC_TokenExpired); user=" + ServerAPI.getInstance().getCurrentUser() + " rc=" + getResponseCode(response) + " url=" + query.getURLWithParam(query.getCurrentUrl()) + " raw=" + response.getRawData()));
                Activity context = TheApp.getSavedContext();
                Log.d(LOG_TAG, "StatusCode checkResponse context="+context);
                if(context != null)
                    TheApp.getInstance().showLoginActivity(context);
			} else if(getResponseCode(response) == StatusCode.SC_ServerError) {
                Context context = TheApp.getSavedContext();
                if(context != null) {
                    String msg = TheApp.getStaticApplicationContext().getString(R.string.server_error_msg);
                    SpannableString content;
                    String url = null;
                    content = new SpannableString(msg);
                    // Underline and colour the first link found in the message
                    int pos = msg.indexOf("http");
                    if(pos != -1){
                        // The link ends at the next space, or at the end of the message when no
                        // space follows. For example, with the link starting at index 20 and the
                        // next space at index 45, characters 20 to 44 are underlined, coloured
                        // cyan and stored as url.
                        int end = msg.indexOf(" ", pos);
                        if(end == -1) end = msg.length();
                        url = msg.substring(pos, end);
                        content.setSpan(new UnderlineSpan(), pos, end, 0);
                        content.setSpan(new ForegroundColorSpan(Color.rgb(0, 255, 255)), pos, end, 0);
                    }
                    TheApp.getInstance().facebookLogout();
                    // Copied into a final local because url is reassigned above and a Java inner
                    // class may capture only final or effectively final locals.
                    final String url_ = url;
                    Log.e(LOG_TAG, "Server problem rc="+getResponseCode(response) + " url=" + query.getURLWithParam(query.getCurrentUrl()) + " raw="+response.getRawData());

                    TheApp.getInstance().Crashlytics_logException(new Exception("Server problem rc="+getResponseCode(response) + " url=" + query.getCurrentUrl() + " raw="+response.getRawData()));

                    // Title and text come from string resources. The Runnable opens url_ in a
                    // browser through ACTION_VIEW, and does nothing when the message held no link.
                    MessageDialog.ShowWebMessage(context, TheApp.getStaticApplicationContext().getString(R.string.server_error_title), content, new Runnable() {
                        @Override
                        public void run() {
                            if(url_ != null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_));
                                context.startActivity(browserIntent);
                            }
                        }
                    }, "ShowWebMessage ServerAPI SC_ServerError");
                }
			}
		}
	}

    /**
     * Posts one CV answer for an assignment, with a body from recall.getJSONObjectForCV. A null
     * body or a JSONException reports false without sending. onFinish is required for the reply,
     * and a signed-in user for the token.
     */
    public void postStatus(final int assignment_id, final Recall recall, final OnResponseListener onFinish) {
        Log.d(LOG_TAG, "postStatus" );
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getC4URLForAPIPoint("daily-cvs"));
        query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.studyapp+json").add("Content-type", "application/vnd.api+json"));
        query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        try {
            JSONObject json = recall.getJSONObjectForCV(assignment_id);
            if(json == null){
                if(onFinish != null) onFinish.OnResponse(false, null);
                return;
            }
            query.addParameters(new Parameters().add("cv", json));
        } catch (JSONException e) {
			e.printStackTrace();
			if(onFinish != null)
                onFinish.OnResponse(false, null);
			return;
		}

        query.query(new ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                return false;
            }
            @Override
            public void onResponseMainThread(Response response, boolean backgroundResult) {
                if(response != null)
                    Log.e(LOG_TAG, "postStatus.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response != null && isSuccess(response)) {
						try {
							MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
							sqLiteDatabase.beginTransaction();
							recall.markAsSynced();
							recall.saveToDB(sqLiteDatabase);
							sqLiteDatabase.setTransactionSuccessful();
							sqLiteDatabase.endTransaction();
						} catch (SQLiteException e1) {
							e1.printStackTrace();
						} finally {
							DBHelper.closeDatabase();
						}
						// The recall is saved as synced before its status is pushed to the
						// Firebase CV streak, and the caller hears true only after both.
						TheApp.getInstance().getFirebaseStorage().pushCVStreak(recall.getStatus(assignment_id));
                    onFinish.OnResponse(true, null);
                    } else {
                    onFinish.OnResponse(false, null);
                    checkResponse(query, response);
                    }
                }
            });
	}


    /**
     * Refreshes a topic from the tags endpoint, including its descendants and taggable data, and
     * writes the result into the database through topic.updateWithJSON. It reports false for a
     * null topic, no user, or a search tag id of 0 or less, since that id forms the URL.
     */
    public void getTopicDetails(final Topic topic, final OnResponseListener onFinish) {
        if (topic == null || getCurrentUser() == null || topic.searchTagId() <= 0) {
            if (onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("tags/" + topic.searchTagId() + "?include=descendants,taggable", 2));
        query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/vnd.api+json"));
        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
					if(response != null)
						Log.d(LOG_TAG, "getTopicDetails.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
					if (response != null && isSuccess(response)) {
						if(TheApp.isTesting()) {
							FileUtils.saveStringToDebugFile("topic", response.getRawData());
						}
						if(getCurrentUser() != null && response.getRawData() != null) {
							try {
								// The database is opened for the update and closed in finally,
								// even when parsing fails.
								MyDatabase sqLiteDatabase = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
								topic.updateWithJSON(new JSONObject(response.getRawData()), sqLiteDatabase);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (SQLiteException e) {
                                e.printStackTrace();
                            } finally {
								DBHelper.closeDatabase();
							}
						}
					} else {
						checkResponse(query, response);
					}
					return false;
				}
				@Override
				public void onResponseMainThread(Response response, boolean backgroundResult) {
					if (onFinish != null) onFinish.OnResponse(isSuccess(response), null);
				}
			});
	}

	/**
	 * Fetches the current user's record with include=products,courses and hands the raw body to
	 * ProductStore.parseAndSave. It sends through queryInDownloadThread instead of query. With no
	 * user, onFinish gets false.
	 */
	public void getProductsAndCourses(final OnResponseListener onFinish) {
		if(getCurrentUser() != null) {
			final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("users", 2) + "/" + getCurrentUser().getId());
			query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.api+json"));
			query.setParametersType(HTTPQuery.ParametersType.IN_URL);
			query.addParameters(new Parameters().add("include", "products,courses"));
			query.queryInDownloadThread(new ResponseListener() {
				@Override
				public boolean onResponseBackgroundThread(Response response) {
					if(response != null)
						Log.d(LOG_TAG, "getProductsAndCourses.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
					if (response != null && isSuccess(response)) {
						if (TheApp.isTesting()) {
							FileUtils.saveStringToDebugFile("products_", response.getRawData());
						}
						ProductStore.getInstance().parseAndSave(response.getRawData());
					} else {
						checkResponse(query, response);
					}
					return false;
				}

				@Override
				public void onResponseMainThread(Response response, boolean backgroundResult) {
					if (onFinish != null) onFinish.OnResponse(isSuccess(response), null);
				}
			});

		} else if(onFinish != null) {
			onFinish.OnResponse(false, null);
		}
	}

    /**
     * Searches topics by text, one page at a time, and requires a signed-in user. Text shorter
     * than 3 characters reports false. For example, "heart", productId 12, offset 20 and limit 10
     * give a URL ending in topics-search?query=heart&offset=20&limit=10&root_id=12; productId -1
     * leaves root_id out.
     */
    public void topicSearch(final String search_text, final int productId, final int offset, final int limit, final OnResponseListener onFinish) {
        if(search_text == null || search_text.length() < 3){
            if(onFinish != null)
                onFinish.OnResponse(false, null);
            return;
        }
        String text = search_text;
        // If encoding throws, the unencoded text is used instead.
        try { text = URLEncoder.encode(search_text, "UTF-8"); } catch (UnsupportedEncodingException e) {  e.printStackTrace(); }
        String link = getC4URLForAPIPoint("topics-search", 2) + "?query=" + text + "&offset=" + offset + "&limit=" + limit;
        if(productId != -1)
            link += "&root_id=" + productId;

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, link);
        query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.api+json"));
        query.query(new HTTPQuery.ResponseListener() {
            // Built in the background step and read in the main step. It stays null when "hits" is
            // missing or cannot be parsed, so a 2xx can still arrive with null as someobj; a
            // missing "total" leaves total at 0.
            private TopicSearchResult result;

            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if (response != null && isSuccess(response)) {
                    if(TheApp.isTesting()) FileUtils.saveStringToDebugFile("topicSearch_" + search_text + "_", response.getRawData());
                    try {
                        JSONObject json = new JSONObject(response.getRawData());
                        JSONArray hits = json.getJSONArray("hits");
                        result = new TopicSearchResult();
                        result.topics = new Topic[hits.length()];
                        for (int i = 0; i < hits.length(); i++)
                            result.topics[i] = new Topic(hits.getJSONObject(i));
                        result.total = json.getInt("total");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    checkResponse(query, response);
                }
                return false;
            }
            @Override
            public void onResponseMainThread(Response response, boolean backgroundResult) {
                if (onFinish != null)  onFinish.OnResponse(isSuccess(response), result);
            }
        });
    }

    /**
     * Loads up to 500 annotations for a topic from the annotation service. It authenticates with
     * the x-annotator-auth-token header instead of the Headers token. onFinish gets the raw body;
     * with no user nothing is sent and no callback runs.
     */
    public void getAnnotations(final int topic_id, final OnResponseListener onFinish) {
        if(getCurrentUser() != null) {
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getAnnotationURLForAPIPoint("search") + "?topic=" + topic_id + "&limit=500");
            query.setHeaders(new Headers(null).add("Accept", "application/json").add("Connection", "keep-alive").add("x-annotator-auth-token", getCurrentUser().getAccessToken()));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if (response != null && ServerAPI.isSuccess(response)) {
                        if (TheApp.isTesting()) FileUtils.saveStringToDebugFile("getAnnotations_" + topic_id + "_", response.getRawData());
                        return true;
                    } else {
                            checkResponse(query, response);
                        return false;
                    }
                }
                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(ServerAPI.isSuccess(response), response.getRawData());
                }
            });
        }
    }

    /**
     * A new annotation goes through pushAnnotation as a POST with no id, so the path is the
     * annotations collection.
     */
    public void createAnnotation(String quote, String text, int topic_id, ArrayList<Integer> concepts, JSONArray ranges, OnResponseListener onFinish){
        pushAnnotation(HTTPQuery.Method.POST, null, quote, text, topic_id, concepts, ranges, onFinish);
    }

    /**
     * Updates an existing quote with PUT to annotations/{id}. A JSONException while converting its
     * ranges reports false without sending.
     */
    public void updateAnnotation(int topic_id, Quote quote, OnResponseListener onFinish){
        try {
            pushAnnotation(HTTPQuery.Method.PUT, quote.getId(), quote.getQuote(), quote.getTextHtml(), topic_id, quote.getConcepts(), quote.getRangesAsJSONObject(), onFinish);
        } catch (JSONException e) {
            e.printStackTrace();
            if(onFinish != null) onFinish.OnResponse(false, null);
        }
    }

    /**
     * Shared by create and update, and requires a signed-in user because its token and id are read
     * directly. Concepts are sent as strings, so [3, 8] becomes ["3","8"]. The text is wrapped in
     * a <p> element, the user id is sent as a string, and uri and local are empty. The reply body
     * reaches onFinish as someobj.
     */
    private void pushAnnotation(HTTPQuery.Method method, String quote_id, String quote, String text, int topic_id, ArrayList<Integer> concepts, JSONArray ranges, OnResponseListener onFinish) {
        String path = getAnnotationURLForAPIPoint("annotations");
        if(quote_id != null)
            path += "/" + quote_id;
        final HTTPQuery query = new HTTPQuery(method, path);
        query.setHeaders(new Headers(null).add("Connection", "keep-alive").add("x-annotator-auth-token", getCurrentUser().getAccessToken()).add("Origin", "https://med.studyapp.example")
                .add("Accept-Encoding", "gzip, deflate, br").add("Accept-Language", "en-US,en;q=0.8").add("Content-Type", "application/json; charset=UTF-8")
                .add("Accept", "application/json, text/javascript, */*; q=0.01").add("Referer","https://med.studyapp.example/app"));

        JSONArray concepts_json = new JSONArray();
        for (int c:concepts) concepts_json.put(""+c);
        query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        query.addParameters(new Parameters().add("quote", quote).add("ranges", ranges).add("user", "" + User.getCurrentUser().getId()).add("uri", "").add("topic", topic_id).add("concepts", concepts_json).add("local", "").add("text", "<p>"+text+"</p>"));

        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if (response != null && ServerAPI.isSuccess(response)) {
                    if (TheApp.isTesting()) {
                        FileUtils.saveStringToDebugFile("pushAnnotation_" + topic_id + "_", response.getRawData());
                        Log.e(LOG_TAG, "pushAnnotation " + response.getRawData());
                    }
                    return true;
                } else {
                    checkResponse(query, response);
                    return false;
                }

            }
            @Override
            public void onResponseMainThread(Response response, boolean backgroundResult) {
                if (onFinish != null) onFinish.OnResponse(ServerAPI.isSuccess(response), response.getRawData());
            }
        });
    }

    /**
     * Deletes one annotation. 204 No Content is accepted explicitly alongside isSuccess, both here
     * and in the result given to onFinish. A null id sends nothing and never calls onFinish.
     */
    public void deleteAnnotation(final String quote_id,final OnResponseListener onFinish) {
        if(quote_id != null) {
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.DELETE, getAnnotationURLForAPIPoint("annotations/") + quote_id);
            query.setHeaders(new Headers(null).add("Connection", "keep-alive").add("x-annotator-auth-token", getCurrentUser().getAccessToken()).add("Origin", "https://med.studyapp.example")
                    .add("Accept-Encoding", "gzip, deflate, br").add("Accept-Language", "en-US,en;q=0.8").add("Content-Type", "application/json; charset=UTF-8")
                    .add("Accept", "application/json, text/javascript, */*; q=0.01").add("Referer", "https://med.studyapp.example/app"));

            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if (response != null && (ServerAPI.isSuccess(response) || getResponseCode(response) == 204)) {
                        return true;
                    } else {
                        checkResponse(query, response);
                        return false;
                    }

                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(ServerAPI.isSuccess(response) || getResponseCode(response) == 204, response.getRawData());
                }
            });
        }
    }

    /**
     * Fetches the user's topic marks and passes the reply's "marks" array to
     * TopicsMarksStore.updateMarks. With no user there is no request and no callback.
     */
    public void getTopicsMarks(final OnResponseListener onFinish) {
        if(getCurrentUser() != null) {
            final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("marks", 2) );
            query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/vnd.api+json"));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "getTopicsMarks.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        if (TheApp.isTesting())
                            FileUtils.saveStringToDebugFile("playlists3_", response.getRawData());
                        try {
                            JSONObject json = new JSONObject(response.getRawData());
                            TopicsMarksStore.getInstance().updateMarks(json.getJSONArray("marks"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }
                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(ServerAPI.isSuccess(response), null);
                }
            });
        }
    }

    /**
     * Applies one mark to several topics in a single change, sent as
     * {"changes":[{"topic_ids":[...],"to":...}]}. An empty set reports false.
     */
    public void postTopicMarks(final Set<Integer> topic_ids, final Mark mark, final OnResponseListener onFinish) {
        if(topic_ids.size() == 0){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
        Parameters params = new Parameters();
        try {
            JSONArray ids = new JSONArray();
            for(int topic_id:topic_ids){
                ids.put(topic_id);
            }
            JSONObject changes = new JSONObject();
            changes.put("topic_ids", ids);
            // Kind 0 is sent as "unflagged"; any other kind is sent as its number in a string, so
            // kind 2 gives "2".
            if(mark.kind == 0) {
                changes.put("to", "unflagged");
            } else{
                changes.put("to", "" + mark.kind);
            }
            JSONArray changes_array = new JSONArray();
            changes_array.put(changes);
            params.add("changes", changes_array);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getC4URLForAPIPoint("marks", 2));
        query.setHeaders(new Headers(getCurrentUser().getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json"));
        query.setParametersType(ParametersType.IN_JSONBODY);
        query.addParameters(params);
        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "postTopicMarks.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response != null && isSuccess(response)) {
                    if(TheApp.isTesting()) FileUtils.saveStringToDebugFile("playlist_changes", response.getRawData());
                    return true;
                } else {
                    checkResponse(query, response);
                    return false;
                }
            }
            @Override
            public void onResponseMainThread(Response response, boolean backgroundResult) {
                if(backgroundResult){
                    // After a 2xx the same topic ids are pushed to Firebase as weekly topics, from
                    // the main-thread step.
                    TheApp.getInstance().getFirebaseStorage().pushWeeklyTopic(topic_ids);
                }
                if (onFinish != null) onFinish.OnResponse(isSuccess(response), null);
            }
        });
    }

    /**
     * Lists institutions without an access token, so the call works before sign-in. The raw body
     * goes to onFinish.
     */
    public void getInstitutions(final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "getInstitutions.onResponse BEGIN");
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getURLForAPIPoint("institutions"));
        query.setHeaders(new Headers(null).add("Accept", "application/vnd.studyapp+json;version=11"));
        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "getInstitutions.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response == null || !isSuccess(response)) {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
                if(onFinish != null) onFinish.OnResponse(isSuccess(response), response.getRawData());
                }
            }, true);

	}

    /**
     * Loads the user's preferences and stores the raw body on the user through
     * setPreferencesObject. With no user at the start there is no request.
     */
    public void getPreferences(final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "getPreferences BEGIN");
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getURLForAPIPoint("preferences"));
        final User user = getCurrentUser();
        if(user != null) {
            query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json"));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "getPreferences.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        // The user is read again here, so a logout during the request skips the
                        // store.
                        User user = getCurrentUser();
                        if(user != null) {
                            user.setPreferencesObject(response.getRawData());
                        }
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(isSuccess(response), response.getRawData());
                }
            }, false);
        }
    }

    /**
     * Updates one preference found by its "id" field, with PUT preferences/{id} and body
     * {"preference": ...}. A missing id or bad JSON leaves parameters null and reports false. The
     * server's reply replaces the stored preferences object.
     */
    public void putPreference(JSONObject preference, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "putPreference BEGIN preference=" + preference);
        final User user = getCurrentUser();
        if(user == null || preference == null) {
            if (onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
        Parameters parameters = null;
        int id = 0;
        try {
            id = preference.getInt("id");
            parameters = Parameters.createParametersByJSON(new JSONObject("{\"preference\": " + preference.toString() + "}"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if(parameters == null){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.PUT, getURLForAPIPoint("preferences/" + id));
        query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        query.addParameters(parameters);
        query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json"));
        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "putPreference.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response != null && isSuccess(response)) {
                    User user = getCurrentUser();
                    if(user != null)
                        user.setPreferencesObject(response.getRawData());
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if(onFinish != null) onFinish.OnResponse(isSuccess(response), response.getRawData());
                }
            }, false);
	}

    public void topicRecallQuestionStats(final OnResponseListener onFinish) {
        topicRecallQuestionStats(null, onFinish);
    }

	/**
	 * Fetches recall question stats, optionally for chosen topics, and passes them to
	 * TopicsMarksStore.updateReviews; it uses the version 1 path. The filter is a literal query
	 * string: {4, 9} gives ?topic_ids=[4,9], an empty array gives ?topic_ids=[], and null gives no
	 * filter.
	 */
	public void topicRecallQuestionStats(int[] topic_ids, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "topicRecallQuestionStats.onResponse BEGIN");
        String parameters = "";
        if(topic_ids != null) {
            parameters = "?topic_ids=[";
            for (int i = 0; i < topic_ids.length; i++) {
                parameters += topic_ids[i];
                if (i < topic_ids.length - 1) parameters += ",";
            }
            parameters += "]";
        }
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("topic-recall-question-stats") + parameters);
        final User user = getCurrentUser();
        if(user != null) {
            query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json"));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "topicRecallQuestionStats.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        if(TheApp.isTesting())
                            FileUtils.saveStringToDebugFile("topic-recall-question-stats", response.getRawData());
                        try {
                            JSONObject json = new JSONObject(response.getRawData());
                            TopicsMarksStore.getInstance().updateReviews(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(isSuccess(response), response.getRawData());
                }
            }, false);
        }
	}

    public void topicCvQuestionStats(final OnResponseListener onFinish) {
        topicCvQuestionStats(null, onFinish);
    }

    /**
     * Works like topicRecallQuestionStats, but for CV question stats, which are stored through
     * TopicsMarksStore.updateCVs. patchExamBlockSession calls it with nulls to refresh the stats
     * after a block is saved.
     */
    public void topicCvQuestionStats(int[] topic_ids, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "topicCvQuestionStats.onResponse BEGIN");
        String parameters = "";
        if(topic_ids != null) {
            parameters = "?topic_ids=[";
            for (int i = 0; i < topic_ids.length; i++) {
                parameters += topic_ids[i];
                if (i < topic_ids.length - 1) parameters += ",";
            }
            parameters += "]";
        }
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("topic-cv-question-stats") + parameters);
        final User user = getCurrentUser();
        if(user != null) {
            query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json"));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "topicCvQuestionStats.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        if(TheApp.isTesting()) FileUtils.saveStringToDebugFile("topic-cv-question-stats", response.getRawData());
                        try {
                            JSONObject json = new JSONObject(response.getRawData());
                            TopicsMarksStore.getInstance().updateCVs(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(isSuccess(response), response.getRawData());
                }
            }, false);
        }
    }

    /**
     * Fetches all of the user's exam sessions with their block sessions, question and answer
     * occurrences, blocks, interruptions and exams, and merges them through
     * ExamSession.updateWithJSON_static. With no user it returns without calling onFinish.
     */
    public void getExamSessions(final OnResponseListener onFinish) {
        User user = getCurrentUser();
        if(user == null) return;
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET,
                getC4URLForAPIPoint("exam-sessions", 2) + "?filter[user_id]="+ user.getId() + "&include=exam-block-sessions,exam-block-sessions.question-occurrences.answer-occurrences,exam-block-sessions.exam-block,exam-block-sessions.exam-block-session-interruptions,exam,exam.exam-blocks");
        query.setHeaders(
                new Headers(user.getAccessToken())
                        .add("Accept", "application/vnd.studyapp+json")
                        .add("Content-type", "application/json"));
        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "getExamSessions.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response != null && isSuccess(response)) {
                    if(TheApp.isTesting()) FileUtils.saveStringToDebugFile("exam-sessions", response.getRawData());
                    try {
						JSONObject json = new JSONObject(response.getRawData());
						ExamSession.updateWithJSON_static(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(isSuccess(response), response.getRawData());
			}
		});
	}

	/**
	 * Fetches the exam catalogue with its blocks into ExamStore. Like getExamSessions, it does
	 * nothing without a user.
	 */
	public void getExams(final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null) return;
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("exams", 2) + "?include=exam-blocks");
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.studyapp+json")
						.add("Content-type", "application/json"));
		query.query(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "getExams.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("exams", response.getRawData());
					}
					try {
						JSONObject json = new JSONObject(response.getRawData());
						ExamStore.getInstance().updateExamsWithJSON(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(isSuccess(response), response.getRawData());
			}
		});
	}

	/**
	 * Loads one exam by id. tryCreateExamWithId supplies the Exam for that id, which is filled
	 * from "data" and the optional "included" array and then persisted with ExamStore.save.
	 * onFinish gets the exam as someobj, and isOk means an exam was produced.
	 */
	public void getExam(final int id, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null) {
            if (onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("exams/"+id, 2) + "?include=exam-blocks");
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.studyapp+json")
						.add("Content-type", "application/json"));
		query.query(new HTTPQuery.ResponseListener() {
            private Exam exam = null;

            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "getExams.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response != null && isSuccess(response)) {
                    if (TheApp.isTesting()) {
                        FileUtils.saveStringToDebugFile("exams", response.getRawData());
                    }
                    try {
                        JSONObject json = new JSONObject(response.getRawData());
                        exam = Exam.tryCreateExamWithId(id);
                        JSONObject data = json.getJSONObject("data");
                        JSONArray included = null;
                        // A missing or malformed "included" array is passed on as null, so an exam
                        // still loads without its blocks.
                        if (json.has("included")) {
                            try {
                                included = json.getJSONArray("included");
                            } catch (JSONException ignored) {
                            }
                        }
                        exam.updateWithJSON(data, included);
                        ExamStore.getInstance().save();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reset on any parse error, so the caller gets false and null instead of a
                        // half-filled exam.
                        exam = null;
                    }
                } else {
                    checkResponse(query, response);
                }
                return false;
            }
            @Override
            public void onResponseMainThread(Response response, boolean backgroundResult) {
                if (onFinish != null)
                    onFinish.OnResponse(exam != null, exam);
            }
		});
	}

	/**
	 * Fetches summary stats for one exam, which ExamStore parses into a SparseArray passed as
	 * someobj. isOk is true only when that array was produced. With no user it returns without
	 * calling onFinish.
	 */
	public void getExamSummaryStatistics(int examId, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null) return;
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("exam-stats", 2) + "/"+examId);
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.studyapp+json")
						.add("Content-type", "application/json"));
		query.queryInDownloadThread(new HTTPQuery.ResponseListener() {
			private SparseArray<Integer> result = null;
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "getExams.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("exam-stats", response.getRawData());
					}
					try {
						JSONObject json = new JSONObject(response.getRawData());
						result = ExamStore.getInstance().parseExamSummaryFromJSON(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(result != null, result);
			}
		});
	}

    /**
     * Starts a timed exam session. When exam.isCAT() is true, the endpoint and the body type both
     * get the "cat-" prefix. A null user or exam, or a body that fails to build, reports false.
     */
    public void createExamSession(final Exam exam, Assignment assignment, final OnResponseListener onFinish) {
        User user = getCurrentUser();
        if(user == null || exam == null) {
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        boolean isCAT = exam.isCAT();
        String prefix = isCAT ? "cat-" : "";
        String path = prefix+"exam-sessions";

        Parameters parameters = null;
        try {
            // The JSON:API body has the form
            // {"data":{"type":...,"attributes":{"test-mode":"timed"},"relationships":{"exam":{"data":{"type":"exams","id":<exam
            // id>}}}}}.
            JSONObject relationships = new JSONObject("{\"exam\": {\"data\": {\"type\": \"exams\", \"id\": "+exam.getId()+"}}}");
            JSONObject data = new JSONObject("{\"type\": \""+prefix+"exam-sessions\", \"attributes\": {\"test-mode\": \"" + ExamSession.TestMode.timed.name() + "\"}, \"relationships\": " + relationships.toString() + "}");
            parameters = Parameters.createParametersByJSON(new JSONObject("{\"data\": " + data.toString() + "}"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if(parameters == null) {
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getC4URLForAPIPoint(path, 2));
        query.setHeaders(
                new Headers(user.getAccessToken())
                        .add("Accept", "application/vnd.studyapp+json")
                        .add("Content-type", "application/vnd.api+json"));
        query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        query.addParameters(parameters);
        query.query(new HTTPQuery.ResponseListener() {
			// Cleared when an assignment is linked, because patchAssignment then owns onFinish;
			// otherwise the caller would be told twice.
			private boolean mIsNeedToCallOnFinish = true;
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "createExamSession.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
                    if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("exam-sessions_create", response.getRawData());
					}
					try {
						ExamSession session = ExamSession.tryCreateSessionWithId(new JSONObject(response.getRawData()).getJSONObject("data").getInt("id"), exam);
                        // Links the new session to the assignment and marks it unsynced so that
                        // patchAssignment's guard lets it through. The result of that patch, not
                        // of this request, is what reaches onFinish.
                        if(assignment != null) {
                            assignment.setExamSessionId(session.getId());
                            assignment.setSynced(false);
                            patchAssignment(assignment, onFinish);
							mIsNeedToCallOnFinish = false;
						}
                        TheApp.getInstance().getAnalytics().trackCreateExamSessionEvent();
                        return true;
					} catch (JSONException e) {
						e.printStackTrace();
                    }
				} else {
                    checkResponse(query, response);
				}
                return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
                if (onFinish != null && mIsNeedToCallOnFinish)
					onFinish.OnResponse(backgroundResult, null);
            }
        });
	}

	/**
	 * Loads one session with its blocks, exam, occurrences, topics and interruptions. A null user
	 * or session reports false.
	 */
	public void getExamSession(final ExamSession session, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null || session == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}
		String path = "exam-sessions/"+session.getId()+"?include=exam-block-sessions,exam,exam-block-sessions.question-occurrences.answer-occurrences,exam-block-sessions.question-occurrences.topic,exam-block-sessions.exam-block-session-interruptions";
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint(path, 2));
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.studyapp+json")
						.add("Content-type", "application/vnd.api+json"));
		query.query(new HTTPQuery.ResponseListener() {
            String message = null;
            @Override
            public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "getExamSession.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("exam-sessions_get", response.getRawData());
					}
					try {
						JSONObject json = new JSONObject(response.getRawData());
                        // A no-content status, or a session whose current question occurrence id is
                        // -1 (no more questions can be pulled), passes the body's "message" to
                        // onFinish instead of updating the session, so someobj is either that
                        // message or null.
                        if(getResponseCode(response) == HTTPQuery.StatusCode.SC_NoContent || session.didExhaustQuestionPullsForSession(json)){
                            message = json.getString("message");
                        } else {
                            session.updateWithJSON(json);
                        }
                        return true;
                    } catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(backgroundResult, message);
			}
		});
	}

    /**
     * Pauses a block session: session.interrupt() creates the local interruption, which is then
     * POSTed. When interrupt() returns null nothing is sent and onFinish gets true. A null session
     * returns without calling onFinish.
     */
    public void interruptExamBlockSession(ExamBlockSession session, OnResponseListener onFinish){
		if(session == null)
			return;
		ExamBlockSessionInterruption interruption = session.interrupt();
        if(interruption != null){
            updateExamBlockSessionInterruption(interruption, HTTPQuery.Method.POST, onFinish);
        } else {
            if (onFinish != null) onFinish.OnResponse(true, null);
            return;
        }
	}

	/**
	 * Resumes the current interruption by setting resumedAt to now and PATCHing it. With no
	 * current interruption onFinish gets true at once, and a null session returns without a
	 * callback.
	 */
	public void resumeExamBlockSession(ExamBlockSession session, OnResponseListener onFinish){
		if(session == null)
			return;
        ExamBlockSessionInterruption interruption = session.currentInterruption();
        if(interruption != null){
            interruption.setResumedAt(new Date(System.currentTimeMillis()));
            updateExamBlockSessionInterruption(interruption, HTTPQuery.Method.PATCH, onFinish);
        } else {
            if (onFinish != null) onFinish.OnResponse(true, null);
        }
	}

	/**
	 * Sends an interruption with POST when it is new and PATCH when it exists. Timestamps go into
	 * the attributes only when set.
	 */
	private void updateExamBlockSessionInterruption(final ExamBlockSessionInterruption interruption, final HTTPQuery.Method method, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null || interruption == null || interruption.getExamBlockSession() == null) {
            if (onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        String path = "exam-block-session-interruptions";
        if(method == HTTPQuery.Method.PATCH){
            // PATCH addresses the interruption by id, and the id is also put into the body's data
            // object below.
            path += "/" + interruption.getId();
        }

        path = getC4URLForAPIPoint(path, 2);

		Parameters parameters = null;
		try {
			JSONObject attributes = new JSONObject();
			if(interruption.interruptedTimeStamp() != null) {
				attributes.put("interrupted-at", interruption.interruptedTimeStamp());
			}
            if(interruption.resumedTimeStamp() != null) {
				attributes.put("resumed-at", interruption.resumedTimeStamp());
			}
			JSONObject relationships = new JSONObject("{\"exam-block-session\": {\"data\": {\"type\": \"exam-block-sessions\", \"id\": "+interruption.getExamBlockSession().getId()+"}}}");
			JSONObject data = new JSONObject("{\"type\": \"exam-block-session-interruptions\", \"attributes\": "+attributes.toString()+", \"relationships\": "+relationships.toString()+"}");
            if(method == HTTPQuery.Method.PATCH){
				data.put("id", interruption.getId());
			}
			parameters = Parameters.createParametersByJSON(new JSONObject("{\"data\": "+data.toString()+"}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(parameters == null){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        final HTTPQuery query = new HTTPQuery(method, path);
        query.setHeaders(
                new Headers(user.getAccessToken())
                        .add("Accept", "application/vnd.api+json;version=1")
                        .add("Content-type", "application/vnd.api+json"));
        query.setParametersType(ParametersType.IN_JSONBODY);
        query.addParameters(parameters);
        query.query(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "updateExamBlockSessionInterruption.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("exam-block-session-interruptions", response.getRawData());
					}
					try {
						JSONObject json = new JSONObject(response.getRawData());
						if(method == HTTPQuery.Method.POST) {
							// The server assigns the interruption id. Saving the store right away
							// keeps that id for the later PATCH that resumes the block.
							interruption.setId(json.getJSONObject("data").getInt("id"));
							ExamStore.getInstance().save();
							TheApp.getInstance().getAnalytics().trackExamBlockPausedEvent();
						} else {
							TheApp.getInstance().getAnalytics().trackExamBlockResumedEvent();
						}
						return true;
                    } catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On failure the local change is undone to match the server: a failed POST
					// removes the new interruption from its block session, and a failed PATCH
					// clears resumedAt.
					if(method == HTTPQuery.Method.POST){
						interruption.getExamBlockSession().removeFromExamBlockSessionInterruptions(interruption);
					} else {
						interruption.setResumedAt(null);
					}
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(backgroundResult, null);
			}
		});
	}

    /**
     * Saves a block's start time, end time and current question to the server. On a 2xx the
     * session is marked synced, the store is saved and CV stats are refreshed.
     */
    public void patchExamBlockSession(final ExamBlockSession session, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null || session == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}

        String path = "exam-block-sessions/"+session.getId();
        path = getC4URLForAPIPoint(path, 2);

        Parameters parameters = null;
        try {
            JSONObject attributes = new JSONObject();
            String timestamp = session.startTimeStamp();
            if(timestamp != null) {
                attributes.put("block-started-at", timestamp);
            }
			timestamp = session.endTimeStamp();
			if(timestamp != null) {
				attributes.put("block-ended-at", timestamp);
            }
            // -1 means there is no current question, so the attribute is left out; otherwise the
            // id is sent as a string.
            if(session.getCurrentQuestionOccurrenceId() != -1) {
				attributes.put("current-question-occurrence-id", ""+session.getCurrentQuestionOccurrenceId());
			}
            JSONObject data = new JSONObject("{\"type\" : \"exam-block-sessions\", \"id\" : \""+session.getId()+"\", \"attributes\" : "+attributes.toString()+"}");
			parameters = Parameters.createParametersByJSON(new JSONObject("{\"data\": "+data.toString()+"}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(parameters == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}

		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.PATCH, path);
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.api+json;version=1")
						.add("Content-type", "application/vnd.api+json"));
		query.setParametersType(ParametersType.IN_JSONBODY);
		query.addParameters(parameters);
		query.queryInDownloadThread(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "patchExamBlockSession.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("exam-block-sessions", response.getRawData());
					}
                    session.setSynced(true);
                    ExamStore.getInstance().save();

                    // Refreshes CV stats with no topic filter and no callback, so the stats
                    // reflect the block just saved.
                    topicCvQuestionStats(null, null);
                } else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(backgroundResult, null);
			}
		});
	}

    /**
     * Saves an answer to one question occurrence. answered-at is sent when set, and the chosen
     * answer occurrence id when it is not -1, as a string.
     */
    public void patchQuestionOccurrence(final QuestionOccurrence question, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null || question == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}

        String path = "question-occurrences/"+question.getId();
        path = getC4URLForAPIPoint(path, 2);

        Parameters parameters = null;
        try {
            JSONObject attributes = new JSONObject();
            String timestamp = question.answerTimeStamp();
            if(timestamp != null) {
                attributes.put("answered-at", timestamp);
			}
			if(question.getUserAnswerOccurrenceId() != -1) {
				attributes.put("user-answer-occurrence-id", ""+question.getUserAnswerOccurrenceId());
			}
			// A null note and the literal text "null" are both left out; "marked" is sent every
			// time.
			if(question.getNote() != null && !"null".equals(question.getNote())) {
				attributes.put("note", question.getNote());
			}
            attributes.put("marked", question.isMarked());
            JSONObject data = new JSONObject("{\"type\" : \"question-occurrences\", \"id\" : \""+question.getId()+"\", \"attributes\" : "+attributes.toString()+"}");
            parameters = Parameters.createParametersByJSON(new JSONObject("{\"data\": "+data.toString()+"}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(parameters == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}

		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.PATCH, path);
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.api+json;version=1")
						.add("Content-type", "application/vnd.api+json"));
		query.setParametersType(ParametersType.IN_JSONBODY);
		query.addParameters(parameters);
		query.queryInDownloadThread(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "patchQuestionOccurrence.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("question-occurrences", response.getRawData());
					}
                    question.setSynced(true);
                    ExamStore.getInstance().save();
                } else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(backgroundResult, null);
			}
		});
	}

    /**
     * Fetches answer-choice stats and stores them on the occurrence through
     * updateAnswerChoicesStatistics. isOk is the background result, true only when the body
     * parsed.
     */
    public void getQuestionAnswerChoicesStatistics(QuestionOccurrence questionOccurrence, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null || questionOccurrence == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}

        // The path uses the question id, not the occurrence id, so the stats are per question.
        String path = "question-answer-choices-stats/"+questionOccurrence.getQuestionId();
        path = getC4URLForAPIPoint(path, 2);

		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, path);
		query.setHeaders(
				new Headers(user.getAccessToken())
						.add("Accept", "application/vnd.api+json;version=2"));
		query.queryInDownloadThread(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "getQuestionAnswerChoicesStatistics.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("question-answer-choices-stats", response.getRawData());
					}
					try {
						JSONObject json = new JSONObject(response.getRawData());
						questionOccurrence.updateAnswerChoicesStatistics(json);
						return true;
                    } catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (onFinish != null)
					onFinish.OnResponse(backgroundResult, null);
			}
		});
	}

    /**
     * Review session over the given topics: unanswered questions are excluded, incorrect and
     * correct ones included, in-review is true and there is no daily subject.
     */
    public void reviewSpecificExamSession(Set<Integer> topicIds, int maxCount, final OnResponseListener onFinish) {
		createSpecificExamSession(topicIds, false, true, true, maxCount, true, null, onFinish);
	}

	/**
	 * New session over the given topics, with the caller's answer categories and count, and
	 * in-review false.
	 */
	public void newSpecificExamSession(Set<Integer> topicIds, boolean includeUnanswered, boolean includeIncorrect, boolean includeCorrect, int maxCount, String dailySubject, final OnResponseListener onFinish) {
		createSpecificExamSession(topicIds, includeUnanswered, includeIncorrect, includeCorrect, maxCount, false, dailySubject, onFinish);
	}


	/**
	 * Creates a tutor-mode specific exam session and loads it with getExamSession before
	 * reporting. onFinish gets the new session on success and null otherwise.
	 */
	private void createSpecificExamSession(Set<Integer> topicIds, boolean includeUnanswered, boolean includeIncorrect, boolean includeCorrect, int maxCount, boolean inReview, String dailySubject, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(user == null){
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}

		ExamSession.TestMode testMode = ExamSession.TestMode.tutor;

		Parameters parameters = null;
		try {
            JSONArray topicIdsJson = new JSONArray();
            for(int id:topicIds){
                topicIdsJson.put(id);
            }
            // For example, topics {5}, unanswered false, incorrect true, correct true, max 40 and
            // in review give test-mode "tutor", include-unanswered false, include-incorrect true,
            // include-correct true, max-count 40, in-review true and topic-ids [5].
            JSONObject data = new JSONObject("{\"type\": \"specific-exam-sessions\", \"attributes\":" +
                    " {\"test-mode\": \"" + testMode.name() + "\"," +
                    " \"include-unanswered\": " + includeUnanswered + "," +
                    " \"include-incorrect\": " + includeIncorrect + "," +
                    " \"include-correct\": " + includeCorrect + "," +
                    " \"max-count\": " + maxCount + "," +
                    " \"in-review\": " + inReview + "," +
                    " \"topic-ids\": " + topicIdsJson + "}}");
            parameters = Parameters.createParametersByJSON(new JSONObject("{\"data\": " + data.toString() + "}"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if(parameters == null) {
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }

        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.POST, getC4URLForAPIPoint("specific-exam-sessions", 2));
        query.setHeaders(
                new Headers(user.getAccessToken())
                        .add("Accept", "application/vnd.studyapp+json")
                        .add("Content-type", "application/vnd.api+json"));
        query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        query.addParameters(parameters);
        query.query(new HTTPQuery.ResponseListener() {
			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "createSpecificExamSession.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if (response != null && isSuccess(response)) {
					if(TheApp.isTesting()) {
                        FileUtils.saveStringToDebugFile("specific-exam-sessions", response.getRawData());
                    }
                    try {
						final ExamSession createdSession = ExamSession.tryCreateSessionWithId(new JSONObject(response.getRawData()).getJSONObject("data").getInt("id"), null);
						createdSession.setTestMode(testMode);
						// The follow-up load starts from the background step and owns onFinish, so
						// true is returned to keep the main step quiet. Only a failure before that
						// point, a bad status or bad JSON, reaches onFinish through the main step.
						getInstance().getExamSession(createdSession, new OnResponseListener() {
							@Override
							public void OnResponse(boolean isOk, Object someobj) {
								if(isOk) {
									if (onFinish != null)
										onFinish.OnResponse(isOk, createdSession);
								} else {
                                    if(onFinish != null) onFinish.OnResponse(isOk, null);
                                }
                            }
                        });
						return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
					}
				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (!backgroundResult && onFinish != null)
					onFinish.OnResponse(false, null);
			}
		});
	}

    /**
     * Fetches the scorecard for the given products and stores the raw body on the user. A null or
     * empty array reports false.
     */
    public void getScorecard(int[] productIds, final OnResponseListener onFinish) {
        User user = getCurrentUser();
        if(user == null || productIds == null || productIds.length <= 0){
            if(onFinish != null) onFinish.OnResponse(false, null);
            return;
        }
        // The ids are joined into the path, so {3, 7} gives scorecard?product_ids=[3,7] under
        // /api/v2/.
        String path = "scorecard?product_ids=[";
        for(int i=0;i<productIds.length;i++){
            if(i > 0)
                path += ",";
            path += productIds[i];
        }
        path += "]";

        path = getC4URLForAPIPoint(path, 2);
        final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, path);
        query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.api+json;version=2"));
        query.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(Response response) {
                if(response != null)
                    Log.d(LOG_TAG, "getQuestionAnswerChoicesStatistics.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                if (response != null && isSuccess(response)) {
                    if(TheApp.isTesting()) FileUtils.saveStringToDebugFile("scorecard", response.getRawData());
                    user.setScorecardObject(response.getRawData());
                } else {
                    checkResponse(query, response);
                }
                return false;
            }
            @Override
            public void onResponseMainThread(Response response, boolean backgroundResult) {
                if (onFinish != null)
                    onFinish.OnResponse(backgroundResult, null);
            }
        });
    }

	/**
	 * Fetches the recall streak as a JSON array and stores the result on the user if still signed
	 * in. isOk needs both a 2xx and a parsed result, which is also passed as someobj.
	 */
	public void getRecallsStreak(final OnResponseListener onFinish) {
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("recalls/streak", 2));
		Log.e(LOG_TAG, "getStreak BEGIN url=" + query.getCurrentUrl());
		final User user = getCurrentUser();
		if(user != null) {
			query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json").add("Content-type", "application/json"));
			query.query(new HTTPQuery.ResponseListener() {
				private AssignmentProgressValue[] mResult = null;
				@Override
				public boolean onResponseBackgroundThread(Response response) {
					if(response != null)
						Log.d(LOG_TAG, "getStreak.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
					if (response != null && isSuccess(response)) {
						try {
							String data = response.getRawData();
							if (data != null) {
								// Builds a week of AssignmentProgressValue entries from the array.
								mResult = new AssignmentProgressValue.Builder().createWeekByJson(new JSONArray(data));
								User user = getCurrentUser();
								if (user != null) {
									user.setProgressValues(mResult);
								}
								return true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						checkResponse(query, response);
					}
					return false;
				}
				@Override
				public void onResponseMainThread(Response response, boolean backgroundResult) {
					if(onFinish != null) onFinish.OnResponse(isSuccess(response) && mResult != null, mResult);
				}
			}, false);
		}
	}

	/**
	 * Fetches assignment priorities and hands them, with the given assignment, to
	 * PrioritiesStore.parse. With no user there is no request.
	 */
	public void getPriorities(final Assignment assignment, final OnResponseListener onFinish) {
		final User user = getCurrentUser();
		if(user != null) {
			final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("assignments/priorities", 2));
			Log.e(LOG_TAG, "getPriorities BEGIN url=" + query.getCurrentUrl());
			query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json").add("Content-type", "application/json"));
			query.query(new HTTPQuery.ResponseListener() {
				@Override
				public boolean onResponseBackgroundThread(Response response) {
					if(response != null)
						Log.d(LOG_TAG, "getPriorities.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile("priorities", response.getRawData());
					}
					if (response != null && isSuccess(response)) {
						try {
							PrioritiesStore.getInstance().parse(assignment, new JSONObject(response.getRawData()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						checkResponse(query, response);
					}
					return false;
				}
				@Override
				public void onResponseMainThread(Response response, boolean backgroundResult) {
					if(onFinish != null) onFinish.OnResponse(isSuccess(response), null);
				}
			}, false);
		}
	}

    /**
     * Wraps the profile as {"profile": ...} and PUTs it to profiles/{user id}. The reply is passed
     * to onFinish but not stored.
     */
    public void putProfile(JSONObject profile, final OnResponseListener onFinish) {
        Parameters parameters = null;
        try {
            JSONObject data = new JSONObject();
            data.put("profile", profile);
            parameters = Parameters.createParametersByJSON(data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        requestProfiles(HTTPQuery.Method.PUT, parameters, onFinish);
	}

    /**
     * GETs the profiles collection and stores the raw body on the user.
     */
    public void getProfiles(final OnResponseListener onFinish) {
        requestProfiles(HTTPQuery.Method.GET, null, onFinish);
	}

    /**
     * Shared by getProfiles and putProfile. The raw body reaches onFinish for every method. With
     * no user there is no request.
     */
    private void requestProfiles(final HTTPQuery.Method method, final Parameters parameters, final OnResponseListener onFinish) {
        final User user = getCurrentUser();
        if(user != null) {
            Log.e(LOG_TAG, "requestProfiles BEGIN " + method.name());
            if(TheApp.isTesting() && parameters != null)
                Log.e(LOG_TAG, "requestProfiles parameters=" + parameters.toJSONObject().toString());
            String path = getURLForAPIPoint("profiles");
            // GET uses the collection path, and any other method appends /{user id}; only a GET
            // reply is written into the user below.
            if(method != HTTPQuery.Method.GET)
                path += "/" + user.getId();
            final HTTPQuery query = new HTTPQuery(method, path);
            if(parameters != null) {
                query.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
                query.addParameters(parameters);
            }
            query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json;version=11").add("Content-type", "application/json; charset=UTF-8"));
            query.query(new HTTPQuery.ResponseListener() {
                @Override
                public boolean onResponseBackgroundThread(Response response) {
                    if(response != null)
                        Log.d(LOG_TAG, "requestProfiles.onResponse " + method.name() + " statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
                    if (response != null && isSuccess(response)) {
                        if(method == HTTPQuery.Method.GET) {
                            user.setProfilesObject(response.getRawData());
                        }
                    } else {
                        checkResponse(query, response);
                    }
                    return false;
                }

                @Override
                public void onResponseMainThread(Response response, boolean backgroundResult) {
                    if (onFinish != null)
                        onFinish.OnResponse(isSuccess(response), response.getRawData());
                }
            }, true);
        }
    }

    /**
     * Asks how many questions are available for a new task. isCOV true requests
     * assignments/cv-questions-count, false requests recall-questions-count. someobj is the
     * available_question_count integer, and isOk needs both a 2xx and that field.
     */
    public void getQuestionsAvailableCount(boolean isCV, final OnResponseListener onFinish) {
        User user = getCurrentUser();
        if(user != null) {
			String questionType = isCV ? "cv" : "recall";
			final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("assignments/"+questionType+"-questions-count",2));
			Log.e(LOG_TAG, "getQuestionsAvailableCount BEGIN url=" + query.getCurrentUrl());
			query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json").add("Content-type", "application/json"));
			final String type = questionType;
			query.query(new HTTPQuery.ResponseListener() {
				private Integer mResult = null;
				@Override
				public boolean onResponseBackgroundThread(Response response) {
					if(response != null)
						Log.d(LOG_TAG, "getQuestionsAvailableCount.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
					if(TheApp.isTesting()) {
						FileUtils.saveStringToDebugFile(type+"-questions-count", response.getRawData());
					}
					if (response != null && isSuccess(response)) {
						try {
							JSONObject json = new JSONObject(response.getRawData());
							mResult = json.getInt("available_question_count");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						checkResponse(query, response);
					}
					return false;
				}
				@Override
				public void onResponseMainThread(Response response, boolean backgroundResult) {
					if (onFinish != null)
						onFinish.OnResponse(isSuccess(response) && mResult != null, mResult);
				}
			}, false);
        }
    }

	/**
	 * Loads mesh terms for a concept tag as a list of strings. onFinish is required: a null
	 * listener, a tag id of -1 or no user ends at once. onFinish is called only after a successful
	 * parse.
	 */
	public void getMeshTerms(final int conceptTagId, final OnResponseListener onFinish) {
		User user = getCurrentUser();
		if(conceptTagId == -1 || user == null || onFinish == null) {
			if(onFinish != null) onFinish.OnResponse(false, null);
			return;
		}
		final HTTPQuery query = new HTTPQuery(HTTPQuery.Method.GET, getC4URLForAPIPoint("concepts/"+conceptTagId+"/mesh-terms",2));
		Log.e(LOG_TAG, "getMeshTerms BEGIN url=" + query.getCurrentUrl());
		query.setHeaders(new Headers(user.getAccessToken()).add("Accept", "application/vnd.studyapp+json").add("Content-type", "application/json"));
		query.query(new HTTPQuery.ResponseListener() {
			private ArrayList<String> terms = new ArrayList<>();

			@Override
			public boolean onResponseBackgroundThread(Response response) {
				if(response != null)
					Log.d(LOG_TAG, "getQuestionsAvailableCount.onResponse statusCode=" + response.getStatusCode().toString() + " raw=" + response.getRawData());
				if(TheApp.isTesting()) {
					FileUtils.saveStringToDebugFile("getMeshTerms_"+conceptTagId, response.getRawData());
				}
				if (response != null && isSuccess(response)) {
					try {
						JSONObject json = new JSONObject(response.getRawData());
						JSONArray array = json.getJSONArray("data");

						// Each entry is read on its own, so an entry missing attributes or term is
						// skipped without dropping the others.
						for(int i =0 ; i<array.length();i++){
							JSONObject jsonObject = array.getJSONObject(i);
							try {
								jsonObject = jsonObject.getJSONObject("attributes");
								String term = jsonObject.getString("term");
								if(term!=null)
								terms.add(term);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					checkResponse(query, response);
				}
				return false;
			}
			@Override
			public void onResponseMainThread(Response response, boolean backgroundResult) {
				if (backgroundResult && onFinish != null)
					onFinish.OnResponse(true, terms);
			}
		}, false);
	}

    // Listeners
	// ---------------------------------------------------------------------
    public interface OnResponseListener {
		/**
		 * someobj depends on the call. It may be an Assignment, a TopicSearchResult, an Exam, a
		 * SparseArray, a raw response body, a message string, a list of terms, an Integer or null.
		 */
		void OnResponse(boolean isOk, Object someobj);
	}

    /**
     * Receives the HTTP status code, or -1 when no response came back.
     */
    public interface OnErrorResponseListener {
        void OnErrorResponse(int code);
    }

	/**
	 * Produced by singUpInThisTask from the reply code; FAIL also covers the case where password
	 * encoding throws.
	 */
	public enum SignUpResult {
		OK, FAIL, UserExists, UnprocessableEntity, NotAcceptable406
	}

	/**
	 * Produced by singInInThisTask from the reply code; FAIL also covers a null reply and any code
	 * with no case of its own.
	 */
	public enum LoginResult {
		OK, FAIL, Unauthorized, MembershipExpired, SSLHandshakeException;
	}
	
}
