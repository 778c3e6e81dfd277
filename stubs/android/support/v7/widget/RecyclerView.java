// Stand-in for the Android Support Library RecyclerView (recyclerview-v7); not the real library.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// A plain vertical list: every item is created, bound and added as a child view (no recycling).
public class RecyclerView extends LinearLayout {
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Stored but never read, unlike the real RecyclerView, which lays out no items without a
	 * layout manager.
	 */
	public void setLayoutManager(LayoutManager layout) {
		layoutManager = layout;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null) adapter.recyclerView = this;
		fill();
	}

	@SuppressWarnings("unchecked")
	void fill() {
		removeAllViews();
		if (adapter == null) return;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ViewHolder h = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
			adapter.onBindViewHolder(h, i);
			addView(h.itemView);
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Rebuilds every child at once on the calling thread, while the real adapter defers the
		 * rebuild to a later layout pass.
		 */
		public final void notifyDataSetChanged() {
			if (recyclerView != null) recyclerView.fill();
		}
	}

	public abstract static class LayoutManager {
	}
}
