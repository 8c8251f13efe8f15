package app.editor.scan.adapter;

import android.widget.TextView;

import b.v.e.n;

public class DragViewHolder extends n.d_2 {
  public final ScanThumbAdapter adapter;
    public final ItemCallback callback;

    public TextView label;
    public int fromPos;
    public int toPos;

    public DragViewHolder(ScanThumbAdapter adapter) {
      this.adapter = adapter;
      this.callback = adapter;
  }
}
