/*
 * Turns each finished job result into a callback on whichever listener in the shared holder
 * matches the result's type. A success code reaches the init, login or logout listener, while a
 * failure code reaches only the login listener, with false. A listener that is null is skipped.
 */
package app.net.callback;

import app.job.base.JobListener;
import app.job.base.JobResult;

import com.meltenor.openapi.intrf.INetInitListener;
import com.meltenor.openapi.intrf.INetLoginListener;
import com.meltenor.openapi.intrf.INetLogoutListener;

public class JobResultHandler implements JobListener {
    public final ListenerHolder holder;

    public JobResultHandler(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onJobResult(JobResult result) {
        // code 0 reports success, code 1 reports failure
        int code = result.code;
        if (code == 0) {
            switch (result.type) {
                case 1: {
                    // The field is read once into a local, so the null check and the call use the
                    // same reference.
                    INetInitListener initListener = holder.initListener;
                    if (null != initListener) initListener.onRequiredRefresh(1);
                    break;
                }
                case 2: {
                    INetLoginListener loginListener = holder.loginListener;
                    if (null != loginListener)
                        loginListener.onLoginResult(true, result.data.value);

                    break;
                }
                case 3: {
                    INetLogoutListener logoutListener = holder.logoutListener;
                    if (null != logoutListener) logoutListener.onLogoutFinished();
                    break;
                }
            }
        } else if (code == 1) {
            // Only a failed login is reported; failed init or logout results, and any code other
            // than 0 or 1, produce no callback.
            if (result.type == 2) {
                INetLoginListener loginListener = holder.loginListener;
                if (null != loginListener)
                    loginListener.onLoginResult(false, result.data.value);
            }
        }
    }
}
