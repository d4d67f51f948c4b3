// Stand-in for the support library's DiffUtil: a plain O(n*m) diff. The longest common
// subsequence of items that are the same gives the kept items; with move detection, other
// old/new pairs that are the same become moves; the rest are removals and insertions. Kept items
// whose contents differ are reported changed with the callback's payload.
package android.support.v7.util;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiffUtil {
    private DiffUtil() {
    }

    public abstract static class Callback {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);

        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return null;
        }
    }

    public static DiffResult calculateDiff(Callback callback) {
        return calculateDiff(callback, true);
    }

    public static DiffResult calculateDiff(Callback callback, boolean detectMoves) {
        int n = callback.getOldListSize(), m = callback.getNewListSize();
        // lcs[i][j]: length of the common subsequence of old[i..] and new[j..]
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = callback.areItemsTheSame(i, j) ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int[] oldForNew = new int[m];
        boolean[] oldKept = new boolean[n];
        java.util.Arrays.fill(oldForNew, -1);
        for (int i = 0, j = 0; i < n && j < m; ) {
            if (callback.areItemsTheSame(i, j) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
                oldForNew[j++] = i;
                oldKept[i++] = true;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        if (detectMoves) {
            for (int j = 0; j < m; j++) {
                for (int i = 0; i < n && oldForNew[j] < 0; i++) {
                    if (!oldKept[i] && callback.areItemsTheSame(i, j)) {
                        oldForNew[j] = i;
                        oldKept[i] = true;
                    }
                }
            }
        }
        return new DiffResult(callback, oldForNew, oldKept);
    }

    public static class DiffResult {
        private final Callback callback;
        private final int[] oldForNew;
        private final boolean[] oldKept;

        DiffResult(Callback callback, int[] oldForNew, boolean[] oldKept) {
            this.callback = callback;
            this.oldForNew = oldForNew;
            this.oldKept = oldKept;
        }

        public void dispatchUpdatesTo(RecyclerView.Adapter adapter) {
            // current list: old positions of the items still present, -1 for inserted ones
            List<Integer> current = new ArrayList<>();
            for (int i = 0; i < oldKept.length; i++) current.add(i);
            for (int i = oldKept.length - 1; i >= 0; i--) {
                if (!oldKept[i]) {
                    current.remove(i);
                    // Sent one item at a time. The library batches neighbouring removals,
                    // insertions and changes into range notifications.
                    adapter.notifyItemRemoved(i);
                }
            }
            for (int j = 0; j < oldForNew.length; j++) {
                int oldPosition = oldForNew[j];
                if (oldPosition < 0) {
                    current.add(j, -1);
                    adapter.notifyItemInserted(j);
                    continue;
                }
                int from = current.indexOf(oldPosition);
                if (from != j) {
                    current.add(j, current.remove(from));
                    adapter.notifyItemMoved(from, j);
                }
                if (!callback.areContentsTheSame(oldPosition, j)) {
                    adapter.notifyItemChanged(j, callback.getChangePayload(oldPosition, j));
                }
            }
        }
    }
}
