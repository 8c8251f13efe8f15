package app.editor.scan.adapter;

public interface ItemCallback {
}
