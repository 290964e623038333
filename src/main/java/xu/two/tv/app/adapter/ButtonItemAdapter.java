/*
 * Reads the text array once in the constructor, so the row count stays fixed for the adapter's
 * life. Each row's holder listens on both the row and its button. A click on the button goes to
 * the ButtonCallback and any other click on the row to the ItemCallback, each with the row's
 * adapter position. A callback left null drops its clicks.
 */
package xu.two.tv.app.adapter;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import xu.two.tv.app.R;

/**
 * Dialog list of the items of a string array, one button a row.
 */
public class ButtonItemAdapter extends RecyclerView.Adapter<ButtonItemAdapter.ButtonViewHolder> {

    private final CharSequence[] items;
    private ItemCallback itemCallback;
    private ButtonCallback buttonCallback;

    public ButtonItemAdapter(Context context, @ArrayRes int arrayResId) {
        items = context.getResources().getTextArray(arrayResId);
    }

    /**
     * Either callback may be null, and each call replaces both.
     */
    public void setCallbacks(ItemCallback itemCallback, ButtonCallback buttonCallback) {
        this.itemCallback = itemCallback;
        this.buttonCallback = buttonCallback;
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_item, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        holder.button.setText(items[position]);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final Button button;

        ButtonViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
            itemView.setOnClickListener(this);
            // Listening on both views lets onClick tell them apart by which view fired.
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taken at click time rather than stored at bind time.
            int position = getAdapterPosition();
            if (view == button) {
                if (buttonCallback != null) {
                    buttonCallback.onButtonClicked(position);
                }
            } else if (itemCallback != null) {
                itemCallback.onItemClicked(position);
            }
        }
    }

    public interface ItemCallback {
        void onItemClicked(int itemIndex);
    }

    public interface ButtonCallback {
        void onButtonClicked(int buttonIndex);
    }
}
