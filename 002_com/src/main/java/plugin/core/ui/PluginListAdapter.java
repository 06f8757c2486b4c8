/*
 * Adapts a list of plugin entities to rows that each show an error icon and a load-error line.
 * getView reuses rows through a ViewHolder stored in the view tag. It builds the text from the
 * plugin name, cut to five characters plus "..." when longer, then the plugin_load_error string
 * and the plugin's state in parentheses. A null list counts as zero rows.
 */
package plugin.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sj.pluginmanager.R;

import java.util.List;

import app.plugin.entity.PluginEntity;

public class PluginListAdapter extends BaseAdapter {

    public Context context;
    public List<PluginEntity> plugins;

    public PluginListAdapter(Context context, List<PluginEntity> plugins, float alpha) {
        this.context = context;
        this.plugins = plugins;
    }

    @Override
    public int getCount() {
        return plugins == null ? 0 : plugins.size();
    }

    @Override
    public Object getItem(int position) {
        return plugins == null ? null : plugins.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_summary, null);
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_summary);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_summary);
            holder = new ViewHolder();
            holder.icon = iv;
            holder.title = tv;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PluginEntity item = plugins.get(position);
        holder.icon.setImageResource(R.drawable.error);
        String name = item.name;
        int state = item.state;
        TextView t = holder.title;
        StringBuilder sb = new StringBuilder();
        // Name "Calculator" with state 2 gives "Calcu..." followed by the error string and "(2)".
        // A null name leaves just the string and state.
        if (name != null) {
            if (name.length() > 5) {
                sb.append(name.substring(0, 5));
                sb.append("...");
            } else {
                sb.append(name);
            }
        }
        sb.append(context.getResources().getString(R.string.plugin_load_error));
        sb.append("(").append(state).append(")");
        t.setText(sb.toString());
        return convertView;
    }

    /**
     * Caches the two child views of a row so that later binds skip the lookups.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
