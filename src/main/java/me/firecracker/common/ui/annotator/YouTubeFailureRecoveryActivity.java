package me.firecracker.common.ui.annotator;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import me.firecracker.common.TheApp;

/**
 * Base for screens with a YouTube player. A failed player initialization shows the player's own
 * recovery dialog when the user can fix it (e.g. by updating the YouTube service), and the player
 * is initialized again when that dialog returns; any other failure shows a toast.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "The video player could not be started (" + errorReason + ")", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            getYouTubePlayerProvider().initialize(TheApp.getInstance().getGoogleDeveloperKey(), this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The player view to initialize again after recovery.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
