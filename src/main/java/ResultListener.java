/**
 * Receives the outcome of each request kind on RequestWorker's thread; error methods take codes 1
 * to 5 from translateError.
 */
public interface ResultListener 
{
    void onRegisterSuccess();
    void onRegisterError(int errorCode);
    void onLoginSuccess(byte[] data);
    void onLoginError(int errorCode);
    void onPersonaCreated();
    void onPersonasLoaded(byte[][] personas);
    void onPersonaError(int errorCode);
    void onUploadSuccess();
    void onUploadError(int errorCode);
}
