// Stand-in for the madvertise SDK's banner view: an ad service is not rebuilt here. It makes no
// network call: once a listener is set, it reports that no ad loaded, so the app keeps its
// fallback banner.
package de.madvertise.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MadvertiseView extends View {

    public interface MadvertiseViewCallbackListener {
        void onError(Exception exception);

        void onIllegalHttpStatusCode(int statusCode, String responseMessage);

        void onLoaded(boolean success, MadvertiseView madView);
    }

    public MadvertiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMadvertiseViewCallbackListener(MadvertiseViewCallbackListener listener) {
        listener.onLoaded(false, this);
    }
}
