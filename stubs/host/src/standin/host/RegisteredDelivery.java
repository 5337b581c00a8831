// Stand-in for a rule of Android's broadcast delivery that Robolectric, the app's host here,
// leaves out: a broadcast still queued for a receiver that has been unregistered since it was
// sent is dropped, as the platform drops it, instead of reaching a fragment that is gone.
package standin.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

@Implements(BroadcastReceiver.class)
public class RegisteredDelivery extends ShadowBroadcastReceiver {
    @RealObject BroadcastReceiver self;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        for (ShadowApplication.Wrapper registered : app.getRegisteredReceivers()) {
            if (registered.broadcastReceiver == self) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
