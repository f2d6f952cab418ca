package evvano;

import syridor.CastStrings;

final public class SdkInfo {
    /**
     * Built once at class load; renaming this class changes the value.
     */
    final public static String NAME = CastStrings.builder("Miplay_CastSDK ")
            .append(SdkInfo.class.getSimpleName()).toString();
}
