package hu.obtavel.halo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "hu.obtavel.halo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    /** Központi kiszolgálók, vesszővel elválasztva. */
    public static final String KOZPONT = "https://szerver3.iskola.example,https://203.0.113.107";
    public static final String UJJLENYOMAT = "sha256:BjO1GjwH9rOkiKNbq7ujWPiN3GyVBvpahYzzsSSmpmU=";
    public static final int VERSION_CODE = 1408;
    public static final String VERSION_NAME = "0.14.8";
}
