package it.brinotor.applicationtoken;

/**
 * Told, on the request's background thread, how a GetToken refresh ended.
 */
public interface GetTokenInterface {

	void onGetTokenSucceed();

	void onGetTokenError();
}
