/*
 * Single source of the client objects for the sixteen remote service groups. Components take one
 * provider and pick the API they need, as ClientVersionReporter does with getGlobalApi for version
 * reports. Each getter returns one interface from the api package. Most of their calls take the
 * username or token and the password hash as arguments, so one returned API object serves whatever
 * credentials the caller currently holds.
 */
package be.mt.corelib.remote;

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

public interface RemoteApiProvider {

  CallApi getCallApi();

  CallAuthorizationApi getCallAuthorizationApi();

  CallRatingApi getCallRatingApi();

  EpochApi getEpochApi();

  FaqApi getFaqApi();

  GlobalApi getGlobalApi();

  IdentityApi getIdentityApi();

  KazooApi getKazooApi();

  PreferenceApi getPreferenceApi();

  ProvisioningApi getProvisioningApi();

  ServerListApi getServerListApi();

  SpecialNumberApi getSpecialNumberApi();

  StatusApi getStatusApi();

  TaggingApi getTaggingApi();

  TermsAndConditionApi getTermsAndConditionApi();

  VerificationApi getVerificationApi();

}
