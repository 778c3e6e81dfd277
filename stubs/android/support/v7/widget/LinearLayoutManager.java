// Stand-in for the Android Support Library RecyclerView (recyclerview-v7); not the real library.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}
}
