/*
 * Shows the text form of a MonitoringData built with the fixed id "noSipCallId". onUpdateClicked
 * refreshes the data and redisplays it, and onCreate calls it once to fill the view.
 */
package be.mt.corelib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.model.MonitoringData;

public class CpuActivity extends BaseActivity
{
  private TextView mTextView;
  private MonitoringData mMonitoringData;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cpu);
    mTextView = (TextView) findViewById(R.id.cpu_list);
    mMonitoringData = new MonitoringData(this, "noSipCallId");
    // Passes null because onUpdateClicked never reads its view parameter.
    onUpdateClicked(null);
  }
  
  public void onUpdateClicked(View v)
  {
    mMonitoringData.update();
    mTextView.setText(mMonitoringData.toString());
  }
}
