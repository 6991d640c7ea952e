package be.mt.corelib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;

import be.mt.cherry.R;
import be.mt.corelib.util.DialogUtil;

/**
 * 
 * Activity showing a dialog with a title, a message and up to three buttons. The dialog is shown "onResume".
 * Each button may carry an intent that is started when the dialog is dismissed; otherwise the optional
 * dismiss intent (or an intent set with key Call.EXTRA_SUMMARY_INTENT) is started.
 */
public class DialogActivity extends ActionBarActivity implements DialogInterface.OnClickListener
{
  public static final String EXTRA_TITLE_ID = "UserStatusMessageActivity.EXTRA_TITLE_ID";
  public static final String EXTRA_MESSAGE_ID = "UserStatusMessageActivity.EXTRA_MESSAGE_ID";
  public static final String EXTRA_DISMISS_INTENT = "UserStatusMessageActivity.EXTRA_DISMISS_INTENT";
  public static final String EXTRA_POSITIVE_INTENT = "UserStatusMessageActivity.EXTRA_POSITIVE_INTENT";
  public static final String EXTRA_NEGATIVE_INTENT = "UserStatusMessageActivity.EXTRA_NEGATIVE_INTENT";
  public static final String EXTRA_NEUTRAL_INTENT = "UserStatusMessageActivity.EXTRA_NEUTRAL_INTENT";
  public static final String EXTRA_POSITIVE_TEXT = "UserStatusMessageActivity.EXTRA_POSITIVE_TEXT";
  public static final String EXTRA_NEGATIVE_TEXT = "UserStatusMessageActivity.EXTRA_NEGATIVE_TEXT";
  public static final String EXTRA_NEUTRAL_TEXT = "UserStatusMessageActivity.EXTRA_NEUTRAL_TEXT";

  private String mTitle;
  private String mMessage;
  private String mPositiveText;
  private String mNegativeText;
  private String mNeutralText;
  
  private Intent mDismissIntent;
  private Intent mPositiveIntent;
  private Intent mNegativeIntent;
  private Intent mNeutralIntent;

  private AlertDialog mDialog;
    

  /**
   * Utility method to get commonly used intent for the user status message dialog with 1 button (e.g. OK).
   * 
   * @param context
   * @param titleResID
   *          resource identifier for the title string
   * @param messageResId
   *          resource identifier for the message string
   * @param okButtonAction
   *          intent wrapping the actual action (e.g. go to status screen)
   * @return the intent
   */
  public static Intent getOkButtonIntent(Context context, int titleResID, int messageResId, Intent dismissAction, Intent okButtonAction)
  {
    Intent result = getOneButtonIntent(context, titleResID, messageResId, R.string.ok, dismissAction, okButtonAction);
    return result;
  }

  /**
   * Utility method to get commonly used intent for the user status message
   * dialog with 1 button (e.g. OK).
   * 
   * @param context
   * @param titleResID
   *          resource identifier for the title string
   * @param messageResId
   *          resource identifier for the message string
   * @param okButtonAction
   *          intent wrapping the actual action (e.g. go to status screen)
   * @return the intent
   */
  public static Intent getOneButtonIntent(Context context, int titleResID,
      int messageResId, int positiveResID, Intent dismissAction,
      Intent okButtonAction)
  {
    Intent intent = new Intent(context, DialogActivity.class);
    intent.putExtra(EXTRA_TITLE_ID, titleResID);
    intent.putExtra(EXTRA_MESSAGE_ID, messageResId);
    intent.putExtra(EXTRA_POSITIVE_TEXT, positiveResID);
    if (dismissAction != null)
    {
      intent.putExtra(EXTRA_DISMISS_INTENT, dismissAction);
    }
    // A null action is stored too, so the extra is present but getPositiveIntent then returns
    // null.
    intent.putExtra(DialogActivity.EXTRA_POSITIVE_INTENT, okButtonAction);
    return intent;
  }

  /**
   * Utility method to get commonly used intent for the user status message
   * dialog with 2 buttons (e.g. OK and Cancel).
   * 
   * @param context
   * @param titleResID
   *          resource identifier for the title string
   * @param messageResId
   *          resource identifier for the message string
   * @param positiveAction
   *          intent wrapping the actual action (e.g. go to status screen)
   * @return the intent
   */
  public static Intent getTwoButtonIntent(Context context, int titleResID,
      int messageResId, int positiveResID, int negativeResID,
      Intent dismissAction, Intent positiveAction, Intent negativeAction)
  {
    Intent intent = new Intent(context, DialogActivity.class);
    intent.putExtra(EXTRA_TITLE_ID, titleResID);
    intent.putExtra(EXTRA_MESSAGE_ID, messageResId);
    intent.putExtra(EXTRA_POSITIVE_TEXT, positiveResID);
    intent.putExtra(EXTRA_NEGATIVE_TEXT, negativeResID);
    if (dismissAction != null)
    {
      intent.putExtra(EXTRA_DISMISS_INTENT, dismissAction);
    }
    intent.putExtra(DialogActivity.EXTRA_POSITIVE_INTENT,
        positiveAction);
    intent.putExtra(DialogActivity.EXTRA_NEGATIVE_INTENT,
        negativeAction);
    return intent;
  }

  /**
   * Utility method to get commonly used intent for the user status message
   * dialog with 3 buttons (e.g. OK, Cancel and mute).
   * 
   * @param context
   * @param titleResID
   *          resource identifier for the title string
   * @param messageResId
   *          resource identifier for the message string
   * @param positiveAction
   *          intent wrapping the actual action (e.g. go to status screen)
   * @return the intent
   */
  public static Intent getThreeButtonIntent(Context context, int titleResID,
      int messageResId, int positiveResID, int negativeResID, int neutralResId,
      Intent dismissAction, Intent positiveAction, Intent negativeAction,
      Intent neutralAction)
  {
    Intent intent = new Intent(context, DialogActivity.class);
    intent.putExtra(EXTRA_TITLE_ID, titleResID);
    intent.putExtra(EXTRA_MESSAGE_ID, messageResId);
    intent.putExtra(EXTRA_POSITIVE_TEXT, positiveResID);
    intent.putExtra(EXTRA_NEGATIVE_TEXT, negativeResID);
    intent.putExtra(EXTRA_NEUTRAL_TEXT, neutralResId);
    if (dismissAction != null)
    {
      intent.putExtra(EXTRA_DISMISS_INTENT, dismissAction);
    }
    intent.putExtra(DialogActivity.EXTRA_POSITIVE_INTENT,
        positiveAction);
    intent.putExtra(DialogActivity.EXTRA_NEGATIVE_INTENT,
        negativeAction);
    intent.putExtra(DialogActivity.EXTRA_NEUTRAL_INTENT,
        neutralAction);

    return intent;
  }

  /**
   * Every close path ends here, buttons included, so the chosen intent starts once and the
   * activity finishes.
   */
  private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
  {

    @Override
    public void onDismiss(DialogInterface dialog)
    {
      if (mDismissIntent != null)
      {
        // start the action which may be to go to the status activity
        DialogActivity.this.startActivity(mDismissIntent);
      }
      DialogActivity.this.finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Extras may be null; each reader below then falls back to empty text or no intent.
    Bundle extras = getIntent().getExtras();
    mTitle = getTitle(extras);
    mMessage = getMessage(extras);
    mPositiveText = getPositiveText(extras);
    mNegativeText = getNegativeText(extras);
    mNeutralText = getNeutralText(extras);
    mDismissIntent = getLaunchIntent(extras);
    mPositiveIntent = getPositiveIntent(extras);
    mNegativeIntent = getNegativeIntent(extras);
    mNeutralIntent = getNeutralIntent(extras);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Runs on each resume; a new dialog is shown only when none is open.
    if (mDialog == null || !mDialog.isShowing())
    {
      showDialog();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    if (mDialog != null)
    {
      mDialog.setOnDismissListener(null);
      mDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    try
    {
      // A button only replaces the dismiss intent when it carries its own; otherwise the dismiss
      // intent still starts.
      switch (which)
      {
      case DialogInterface.BUTTON_POSITIVE:
        if (mPositiveIntent != null)
        {
          mDismissIntent = mPositiveIntent;
        }
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        if (mNegativeIntent != null)
        {
          mDismissIntent = mNegativeIntent;
        }
        break;
      case DialogInterface.BUTTON_NEUTRAL:
      // Any other value is treated like the neutral button.
      default:
        if (mNeutralIntent != null)
        {
          mDismissIntent = mNeutralIntent;
        }
        break;
      }
    }
    finally
    {
      // Dismissing in finally makes sure the dismiss listener runs even if the switch throws.
      dialog.dismiss();
    }
  }

  private String getTitle(Bundle extras)
  {
    // Title and message default to empty text, while button texts default to null, meaning the
    // button is left out.
    String result = "";
    if (extras != null && extras.containsKey(EXTRA_TITLE_ID))
    {
      result = getString(extras.getInt(EXTRA_TITLE_ID));
    }
    return result;
  }

  private String getMessage(Bundle extras)
  {
    String result = "";
    if (extras != null && extras.containsKey(EXTRA_MESSAGE_ID))
    {
      result = getString(extras.getInt(EXTRA_MESSAGE_ID));
    }
    return result;
  }

  private String getPositiveText(Bundle extras)
  {
    String result = null;
    if (extras != null && extras.containsKey(EXTRA_POSITIVE_TEXT))
    {
      result = getString(extras.getInt(EXTRA_POSITIVE_TEXT));
    }
    return result;
  }

  private String getNegativeText(Bundle extras)
  {
    String result = null;
    if (extras != null && extras.containsKey(EXTRA_NEGATIVE_TEXT))
    {
      result = getString(extras.getInt(EXTRA_NEGATIVE_TEXT));
    }
    return result;
  }

  private String getNeutralText(Bundle extras)
  {
    String result = null;
    if (extras != null && extras.containsKey(EXTRA_NEUTRAL_TEXT))
    {
      result = getString(extras.getInt(EXTRA_NEUTRAL_TEXT));
    }
    return result;
  }
  
  /**
   * The newer EXTRA_DISMISS_INTENT wins when both keys are present.
   */
  private Intent getLaunchIntent(Bundle extras)
  {
    Intent result = null;
    if (extras != null)
    {
      if (extras.containsKey(EXTRA_DISMISS_INTENT))
      {
        // new style: expecting an intent
        result = extras.getParcelable(EXTRA_DISMISS_INTENT);
      }
      else if (extras.containsKey("Call.EXTRA_SUMMARY_INTENT"))
      {
        // old style: intent stored under the call summary key
        result = (Intent) extras.getParcelable("Call.EXTRA_SUMMARY_INTENT");
      }
    }
    return result;
  }

  private Intent getPositiveIntent(Bundle extras)
  {
    Intent result = null;
    if (extras != null && extras.containsKey(EXTRA_POSITIVE_INTENT))
    {
      result = extras.getParcelable(EXTRA_POSITIVE_INTENT);
    }
    return result;
  }

  private Intent getNegativeIntent(Bundle extras)
  {
    Intent result = null;
    if (extras != null && extras.containsKey(EXTRA_NEGATIVE_INTENT))
    {
      result = extras.getParcelable(EXTRA_NEGATIVE_INTENT);
    }
    return result;
  }

  private Intent getNeutralIntent(Bundle extras)
  {
    Intent result = null;
    if (extras != null && extras.containsKey(EXTRA_NEUTRAL_INTENT))
    {
      result = extras.getParcelable(EXTRA_NEUTRAL_INTENT);
    }
    return result;
  }

  private void showDialog()
  {
    AlertDialog.Builder builder = DialogUtil.getBuilder(this);
    builder.setTitle(mTitle);
    builder.setMessage(mMessage);

    builder.setOnDismissListener(mDismissListener);

    if (mPositiveText != null)
    {
      builder.setPositiveButton(mPositiveText, this);
    }
    if (mNegativeText != null)
    {
      builder.setNegativeButton(mNegativeText, this);
    }
    if (mNeutralText != null)
    {
      builder.setNeutralButton(mNeutralText, this);
    }
    mDialog = builder.show();
  }

}
