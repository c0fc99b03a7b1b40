// Stand-in for React Native (the host that loads these modules; it cannot run here): only the members this project calls.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
