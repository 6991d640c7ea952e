/*
 * Builds the JSON-RPC backed implementation of each remote API interface. Every getter creates a
 * new client through getClient and wraps it in the matching RPC class, so no two returned API
 * objects share a client. Each client gets the server list as it stands at that moment. The
 * context, version name and server provider are set once in the constructor and are the only
 * shared state.
 */
package be.mt.corelib.remote.jsonrpc;

import android.content.Context;

import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.jsonrpc.RedundantJSONRPCHttpClient;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.api.CallRatingApi;
import be.mt.corelib.remote.api.EpochApi;
import be.mt.corelib.remote.api.FaqApi;
import be.mt.corelib.remote.api.GlobalApi;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.api.KazooApi;
import be.mt.corelib.remote.api.PreferenceApi;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.api.ServerListApi;
import be.mt.corelib.remote.api.SpecialNumberApi;
import be.mt.corelib.remote.api.StatusApi;
import be.mt.corelib.remote.api.TaggingApi;
import be.mt.corelib.remote.api.TermsAndConditionApi;
import be.mt.corelib.remote.api.VerificationApi;

import java.util.ArrayList;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;

public class RemoteApiProviderRPC implements RemoteApiProvider {

	private final Context mContext;
	private final String mVersionName;
	private final DataListProvider<OspreyServer> mServerProvider;

	public RemoteApiProviderRPC(Context context, String versionName, DataListProvider<OspreyServer> serverProvider) {
		mContext = context;
		mVersionName = versionName;
		mServerProvider = serverProvider;
	}

	/**
	 * Copies the provider's current server list into a new list, so this client keeps its own
	 * snapshot even if the provider's list changes later. Because the method is protected and
	 * non-final, a subclass can override it to change how the client for every API is built.
	 */
	protected JSONRPCClient getClient() {
		final List<OspreyServer> urlList =
				new ArrayList<OspreyServer>(mServerProvider.getData());
		final JSONRPCClient client =
				new RedundantJSONRPCHttpClient(
						mContext, urlList, mVersionName
				);
		// The connection and socket timeouts are both 10*1000 = 10000, which is ten seconds in
		// milliseconds.
		client.setConnectionTimeout(10*1000);
		client.setDebug(false);
		client.setSoTimeout(10*1000);
		return client;
	}

	@Override
	public CallAuthorizationApi getCallAuthorizationApi() {
		// Each call returns a fresh wrapper with a fresh client. A caller that keeps the returned
		// object keeps that client and its server snapshot.
		return new CallAuthorizationRPC(getClient());
	}

	@Override
	public CallRatingApi getCallRatingApi() {
		return new CallRatingRPC(getClient());
	}

	@Override
	public FaqApi getFaqApi() {
		return new FaqRPC(getClient());
	}

	@Override
	public GlobalApi getGlobalApi() {
		return new GlobalRPC(getClient());
	}

	@Override
	public ProvisioningApi getProvisioningApi() {
		return new ProvisioningRPC(getClient());
	}

	@Override
	public ServerListApi getServerListApi() {
		return new ServerListRPC(getClient());
	}

	@Override
	public CallApi getCallApi() {
		return new CallRPC(getClient());
	}

	@Override
	public PreferenceApi getPreferenceApi() {
		return new PreferenceRPC(getClient());
	}

	@Override
	public SpecialNumberApi getSpecialNumberApi() {
		return new SpecialNumberRPC(getClient());
	}

	@Override
	public StatusApi getStatusApi() {
		return new StatusRPC(getClient());
	}

	@Override
	public VerificationApi getVerificationApi() {
		return new VerificationRPC(getClient());
	}

	@Override
	public IdentityApi getIdentityApi() {
		return new IdentityRPC(getClient());
	}

	@Override
	public TermsAndConditionApi getTermsAndConditionApi() {
		return new TermsAndConditionRPC(getClient());
	}

	@Override
	public EpochApi getEpochApi() {
		return new EpochRPC(getClient());
	}

	@Override
	public TaggingApi getTaggingApi() {
		return new TaggingRPC(getClient());
	}

	@Override
	public KazooApi getKazooApi() {
		return new KazooPRC(getClient());
	}


}
