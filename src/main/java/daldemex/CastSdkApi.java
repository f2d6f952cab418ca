package daldemex;

/**
 * Declares no methods, so implementing it imposes no obligations.
 */
public interface CastSdkApi {
}
