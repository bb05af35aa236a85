/*
 * Turns photo-load messages from TaskQueue into effects on the handler's looper thread. On error
 * it shows a toast, notifies the callback and, when the context is an AppCompatActivity, pops the
 * first fragment. On success it stores the PhotoData in the provider before notifying. Other
 * message codes are ignored.
 */
package yo.lib.skyeraser.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import rs.lib.locale.LocaleManager;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.nav.FragmentNavigator;

public class ResultHandler extends Handler {
    private Context context;
    private final PhotoProvider photoProvider;
    private ResultListener callback;

    public ResultHandler(Context context, PhotoProvider photoProvider, ResultListener callback) {
        this.context = context;
        this.photoProvider = photoProvider;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case TaskQueue.MESSAGE_PHOTO_ERROR:
                Toast.makeText(context, LocaleManager.translate("Can't open photo"), Toast.LENGTH_SHORT).show();
                callback.onLoadFailed();

                if (context instanceof AppCompatActivity) {
                    FragmentNavigator.popFirstFragment(
                            ((AppCompatActivity) context).getSupportFragmentManager()
                    );
                }
                break;
            case TaskQueue.MESSAGE_PHOTO_OK:
                // The object attached by processPhoto; storing it first lets the callback read the
                // photo through the provider.
                PhotoData photoData = (PhotoData) message.obj;
                photoProvider.setLoadedPhoto(photoData);
                callback.onPhotoLoaded(photoData);
                break;
        }
    }
}
