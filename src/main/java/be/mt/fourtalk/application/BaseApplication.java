/*
 * Fills the library application's hooks for this app. initManagers builds one remote API and one
 * auth manager, passes them into most providers and managers, and stores the results in the shared
 * App fields. The same provider instances are registered with several managers at once: the data
 * manager, the sync manager, the call manager and the provisioning manager. The remaining
 * overrides add a database class, point to the preferences screen and pick the dialog theme.
 */
package be.mt.fourtalk.application;

import android.content.Intent;

import be.mt.cherry.provisioning.HandoverNumberSyncWrapper;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallManager;
import be.mt.corelib.call.interceptor.EasterEggInterceptor;
import be.mt.corelib.call.interceptor.EmergencyNumberInterceptor;
import be.mt.corelib.call.interceptor.NetworkTypeInterceptor;
import be.mt.corelib.call.interceptor.PlatformNumberInterceptor;
import be.mt.corelib.call.interceptor.SpecialCharactersInterceptor;
import be.mt.corelib.call.interceptor.SpecialNumberInterceptor;
import be.mt.corelib.call.notification.SimpleNotificationProvider;
import be.mt.corelib.call.sipcodelistener.CalleeHangupListener;
import be.mt.corelib.call.sipcodelistener.GenericErrorListener;
import be.mt.corelib.call.sipcodelistener.MaxCallDurationListener;
import be.mt.corelib.call.sipcodelistener.NoErrorListener;
import be.mt.corelib.call.sipcodelistener.OutOfCreditListener;
import be.mt.corelib.call.sipcodelistener.SaveSipCodesListener;
import be.mt.corelib.call.sipcodelistener.UserStatusListener;
import be.mt.corelib.call.summary.RatingHandler;
import be.mt.corelib.dao.DataManager;
import be.mt.corelib.dao.provider.FaqProvider;
import be.mt.corelib.dao.provider.KeyholeProvider;
import be.mt.corelib.dao.provider.OrganizationURLProvider;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.RatingReasonProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.dao.provider.SpecialNumberProvider;
import be.mt.corelib.manager.CallSummaryManager;
import be.mt.corelib.manager.GlobalManager;
import be.mt.corelib.manager.NetworkManager;
import be.mt.corelib.manager.ServicePreferenceManager;
import be.mt.corelib.manager.SpecialNumberManager;
import be.mt.corelib.manager.StatusManager;
import be.mt.corelib.manager.SupportWizzardSummaryManager;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.messaging.MessageManager;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.ContactIdentity;
import be.mt.corelib.provisioning.provisionable.ClientVersionReporter;
import be.mt.corelib.provisioning.provisionable.PostLoginActions;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.jsonrpc.RemoteApiProviderRPC;
import be.mt.corelib.sync.SyncManager;
import be.mt.fourtalk.R;
import be.mt.fourtalk.activity.PreferencesActivity;
import be.mt.fourtalk.activity.WelcomeActivity;
import be.mt.fourtalk.provisioning.FourTalkProvisioningManager;
import be.mt.fourtalk.provisioning.auth.FourTalkAuthManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseApplication extends be.mt.corelib.application.BaseApplication {

    @Override
    protected void initManagers() {
        // Create the remote API, the auth manager and the data providers
        AppInfo appInfo = App.AppInfo;
        // The Osprey provider is built before the remote API because the RPC provider takes it as
        // a constructor argument.
        OspreyProvider ospreyProvider = new OspreyProvider(this, appInfo.prefixedVersion);
        RemoteApiProvider remote = new RemoteApiProviderRPC(getApplicationContext(), appInfo.versionName, ospreyProvider);
        FourTalkAuthManager authManager = new FourTalkAuthManager(remote, this, WelcomeActivity.class, appInfo.accountType, appInfo.flavour);
        SpearProvider spearProvider = new SpearProvider(this, appInfo, remote, authManager);
        SonarProvider sonarProvider = new SonarProvider(this, appInfo, remote, authManager);
        KeyholeProvider keyholeProvider = new KeyholeProvider(this, appInfo, remote, authManager);
        OrganizationURLProvider organizationURLProvider = new OrganizationURLProvider(this, remote, appInfo);
        FaqProvider faqProvider = new FaqProvider(this, remote, appInfo);
        ClientVersionReporter clientVersionReporter = new ClientVersionReporter(authManager, remote, appInfo);
        PostLoginActions postLoginActions = new PostLoginActions(this);
        SpecialNumberProvider specialNumberProvider = new SpecialNumberProvider(this, remote, appInfo);
        RatingReasonProvider ratingReasonProvider = new RatingReasonProvider(this, remote, appInfo);
        HandoverNumberSyncWrapper handoverNumberProvider = new HandoverNumberSyncWrapper(this);
        // The message manager exists before the sync, call and provisioning setup, since each of
        // those registers it or listens to it.
        App.MessageManager = new MessageManager(authManager, this, remote);

        // Setup data manager that holds providers of various data
        DataManager dataManager = new DataManager();
        // Providers go in through two methods, addProvider and addListProvider; the same instances
        // are later passed to the sync and provisioning managers.
        dataManager.addProvider(organizationURLProvider);
        dataManager.addProvider(ratingReasonProvider);
        dataManager.addProvider(faqProvider);
        dataManager.addListProvider(spearProvider);
        dataManager.addListProvider(ospreyProvider);
        dataManager.addListProvider(sonarProvider);
        dataManager.addListProvider(keyholeProvider);
        App.Data = dataManager;

        // Setup sync manager that manages synchronization with server
        App.SyncManager = new SyncManager(this, authManager);
        App.SyncManager.addSyncable(ospreyProvider);
        App.SyncManager.addSyncable(organizationURLProvider);
        App.SyncManager.addSyncable(faqProvider);
        App.SyncManager.addSyncable(clientVersionReporter);
        App.SyncManager.addSyncable(specialNumberProvider);
        App.SyncManager.addSyncable(App.MessageManager);
        // The sync manager must exist before the provisioning manager, which takes it as a
        // provisionable further down.
        App.SyncManager.addSyncable(handoverNumberProvider);

        // Create call manager that handles calling and put it in the app singleton
        int ratingDelay = getResources().getInteger(R.integer.config_time_before_rating_screen) * 1000;
        Call.CallSummaryHandler handler = new RatingHandler(this, ratingDelay, be.mt.fourtalk.activity.CallSummaryActivity.class);
        // The notification provider decides what the ongoing call notification looks like
        SimpleNotificationProvider notificationProvider = new SimpleNotificationProvider(this, R.drawable.notification_large);
        // Setup the call manager
        App.CallManager = new CallManager(this, authManager, remote, handler, notificationProvider);
        // Add call interceptors to the callmanager
        App.CallManager.addCallInterceptor(new EasterEggInterceptor(this));
        App.CallManager.addCallInterceptor(new NetworkTypeInterceptor(this));
        // Platform numbers come from a string-array resource, not from a provider.
        App.CallManager.addCallInterceptor(new PlatformNumberInterceptor(getResources().getStringArray(R.array.platform_numbers)));
        App.CallManager.addCallInterceptor(new SpecialCharactersInterceptor(this));
        App.CallManager.addCallInterceptor(new EmergencyNumberInterceptor(this));
        // This interceptor shares the special number provider that is also synced and provisioned,
        // so all three work from one instance.
        App.CallManager.addCallInterceptor(new SpecialNumberInterceptor(this, specialNumberProvider));
        // Add sip code listeners to the callmanager; the saver goes first, as a later listener may throw
        App.CallManager.addSipCodeListener(new SaveSipCodesListener(this));
        App.CallManager.addSipCodeListener(new OutOfCreditListener(this));
        App.CallManager.addSipCodeListener(new UserStatusListener(this));
        App.CallManager.addSipCodeListener(new CalleeHangupListener(this));
        App.CallManager.addSipCodeListener(new MaxCallDurationListener(this));
        App.CallManager.addSipCodeListener(new NoErrorListener(this));
        App.CallManager.addSipCodeListener(new GenericErrorListener(this));
        // Let the call manager receive messages
        App.MessageManager.addMessageListener(App.CallManager);

        // Provisioning manager controls the provisioning flow of the application
        App.ProvisioningManager = new FourTalkProvisioningManager(authManager, remote, this);
        // The provisionables share their instances with the data and sync managers; the message
        // and sync managers are themselves provisionables.
        App.ProvisioningManager.addProvisionable(ospreyProvider);
        App.ProvisioningManager.addProvisionable(clientVersionReporter);
        App.ProvisioningManager.addProvisionable(spearProvider);
        App.ProvisioningManager.addProvisionable(keyholeProvider);
        App.ProvisioningManager.addProvisionable(faqProvider);
        App.ProvisioningManager.addProvisionable(organizationURLProvider);
        App.ProvisioningManager.addProvisionable(specialNumberProvider);
        App.ProvisioningManager.addProvisionable(postLoginActions);
        App.ProvisioningManager.addProvisionable(App.SyncManager);
        App.ProvisioningManager.addProvisionable(App.MessageManager);


        // Each of these managers is built from the application context, the shared remote API or
        // the auth manager, and is stored in its App field.
        App.CallSummaryManager = new CallSummaryManager(getApplicationContext(), remote, authManager);
        App.StatusManager = new StatusManager(getApplicationContext(),remote,authManager);
        App.ServicePreferenceManager = new ServicePreferenceManager(remote, authManager);
        App.SpecialNumberManager = new SpecialNumberManager(getApplicationContext(),remote, authManager);
        App.GlobalManager = new GlobalManager(getApplicationContext(), remote, authManager);
        App.SupportSummaryManager = new SupportWizzardSummaryManager(getApplicationContext(), remote, authManager);
        // The field named ConnectivityManager holds the library's NetworkManager.
        App.ConnectivityManager = new NetworkManager(getApplicationContext());
        App.TaggingManager = new TaggingManager(getApplicationContext(), remote, authManager);
        // The tagging manager joins the sync list only after it is created here; it is not added
        // as a provisionable.
        App.SyncManager.addSyncable(App.TaggingManager);
    }

    @Override
    public Class<?>[] getDatabaseClasses() {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
        // ContactIdentity can be appended.
        List<Class<?>> classList = new ArrayList<Class<?>>(Arrays.asList(super.getDatabaseClasses()));
        classList.add(ContactIdentity.class);
        // If the superclass returns three classes, the result holds four, with ContactIdentity
        // last.
        return classList.toArray(new Class[classList.size()]);
    }

    @Override
    public Intent getPreferencesIntent() {
        // The Intent targets PreferencesActivity through the application context.
        return new Intent(getApplicationContext(), PreferencesActivity.class);
    }

    @Override
    public int getDialogStyleId() {
        // The app's own dialog theme replaces the library default.
        return R.style.Theme_4talk_Dialog;
    }


}
