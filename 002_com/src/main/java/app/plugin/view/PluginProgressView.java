package app.plugin.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.plugin.entity.PluginEntity;

import cn.sj.pluginmanager.R;
import cn.sj.pluginmanager.view.CircleProgressBar;

import java.util.List;

import plugin.core.ui.PluginListAdapter;

/**
 * The plugin overlay PluginManager adds to its container: the download bar with its percentage,
 * then a loading ring while the plugins load, then the list of plugins that failed, for a few
 * seconds. Its sizes are for a 1280 wide screen and are scaled by scale.
 */
public class PluginProgressView {
    /**
     * Milliseconds the failed-plugin list stays visible before hideSummaryRunnable hides it.
     */
    public static final long SUMMARY_SHOW_TIME = 5000;

    public Context context;
    public View contentView;
    public boolean finished;
    public boolean destroyed;
    public View downloadLayout;
    public ProgressBar progressBar;
    public TextView processView;
    public View completeView;
    public CircleProgressBar circleBar;
    public View summaryLayout;
    public ListView summaryList;
    public long completeShownAt;
    public Handler uiHandler = new Handler(Looper.getMainLooper());

    public Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            // Zero means the ring has not started. The first tick records the start, so the ring
            // counts from 0 ms. clear() resets it to 0 for the next run.
            if (completeShownAt == 0) {
                completeShownAt = System.currentTimeMillis();
            }
            circleBar.setTimeMillis(System.currentTimeMillis() - completeShownAt);
            // The loop reposts itself every 50 ms only while the ring is visible and the view is
            // not destroyed. Hiding the ring or destroying the view ends the loop.
            if (!destroyed && completeView.getVisibility() == View.VISIBLE) {
                uiHandler.postDelayed(this, 50);
            }
        }
    };

    public Runnable hideSummaryRunnable = new Runnable() {
        @Override
        public void run() {
            summaryLayout.setVisibility(View.GONE);
        }
    };

    public PluginProgressView(Context context, float scale) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.plugin_download, null);
        downloadLayout = contentView.findViewById(R.id.rl_download);
        progressBar = contentView.findViewById(R.id.downloading_progress_bar);
        processView = contentView.findViewById(R.id.tv_process);
        completeView = contentView.findViewById(R.id.rl_dex_load);
        circleBar = contentView.findViewById(R.id.circle_bar);
        summaryLayout = contentView.findViewById(R.id.rl_summary_list);
        summaryList = contentView.findViewById(R.id.summary_list);
        // Only the three panels are scaled. contentView itself keeps its size.
        for (View panel : new View[]{downloadLayout, completeView, summaryLayout}) {
            panel.setScaleX(scale);
            panel.setScaleY(scale);
        }
    }

    public void updateProgress(long downloadedSize, long totalSize) {
        // A zero or negative total gives 0 instead of dividing by zero. The product is a long, so
        // large sizes do not overflow. For example, 512 of 2048 bytes gives 25.
        int progress = totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
        progressBar.setProgress(progress);
        processView.setText(progress + "%");
    }

    public void clear() {
        // Pending ticks and hides are dropped first, so none of them acts on the view after the
        // reset.
        uiHandler.removeCallbacks(completeRunnable);
        uiHandler.removeCallbacks(hideSummaryRunnable);
        downloadLayout.setVisibility(View.GONE);
        completeView.setVisibility(View.GONE);
        summaryLayout.setVisibility(View.GONE);
        completeShownAt = 0;
        finished = false;
    }

    /**
     * Lists the plugins that failed; nothing is shown for none.
     */
    public void setEntities(List<PluginEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        summaryList.setAdapter(new PluginListAdapter(context, entities, 1.f));
        summaryLayout.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(hideSummaryRunnable, SUMMARY_SHOW_TIME);
    }
}
