// Stand-in for the Facebook SDK: routes activity results to sign-in callbacks; no sign-in activity runs here, so none is ours.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
