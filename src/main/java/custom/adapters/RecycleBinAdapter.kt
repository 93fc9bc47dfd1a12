/*
 * Shows recycle-bin entries in a RecyclerView list and keeps a multi-selection over them. A long
 * press adds a row to the selection and turns selection mode on. While the mode is on, taps toggle
 * rows, and selectAll and clearSelection change the whole set at once. The selected items, keyed
 * by id, and the mode flag are shared by the click handlers and onBindViewHolder, which reads them
 * to draw the checkboxes. Each change posts the mode and the selected count through selectionState
 * so that an observer can update its own UI.
 */
package custom.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import filetypes.FileType
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import ws.teltaza.R
import ws.teltaza.Utils
import ws.teltaza.db.RecycleBinItem
import ws.teltaza.videoDownloader.Utility

/**
 * DiffUtil matches rows by id and treats a row as unchanged only when the whole item compares
 * equal, so a changed name or date rebinds that row.
 */
class RecycleBinAdapter : ListAdapter<RecycleBinItem, RecycleBinAdapter.MyHolder>(object : DiffUtil.ItemCallback<RecycleBinItem>() {
    override fun areItemsTheSame(oldItem: RecycleBinItem, newItem: RecycleBinItem): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: RecycleBinItem, newItem: RecycleBinItem): Boolean {
        return oldItem == newItem
    }
}) {


    // Keyed by item id, so selecting the same row twice keeps a single entry; bind checks
    // membership by id alone.
    private val selectedItems = HashMap<Long, RecycleBinItem>()
    private val selectionMode = AtomicBoolean()
    // The first value is whether selection mode is on and the second is the number of selected
    // items; it is set with setValue, so updates must come from the main thread.
    val selectionState = MutableLiveData<Pair<Boolean, Int>>()

    private fun handleItemClick(
        recycleBinAdapter: RecycleBinAdapter,
        item: RecycleBinItem,
        holder: MyHolder,
        view: View
    ) {
        // Toggles the row without a rebind: remove(key, value) drops the entry only when it maps
        // to an equal item; otherwise the item is put in and checked. The state is then posted,
        // for example (true, 3) after a third row is ticked.
        if (recycleBinAdapter.isSelectionMode()) {
            if (recycleBinAdapter.selectedItems
                    .remove(item.id, item)
            ) {
                holder.checkBox.isChecked = false
            } else {
                recycleBinAdapter.selectedItems
                    .put(item.id, item)
                holder.checkBox.isChecked = true
            }
            recycleBinAdapter.selectionState.setValue(
                recycleBinAdapter.selectionMode.get() to recycleBinAdapter.selectedItems.size
            )
        } else Utility.showToast(
            holder.itemView.context,
            holder.itemView.context.getString(R.string.long_press_to_select)
        )
    }

    private fun handleItemLongClick(
        recycleBinAdapter: RecycleBinAdapter,
        item: RecycleBinItem,
        view: View
    ): Boolean {
        // The item is added first, so the count posted by either branch already includes it.
        recycleBinAdapter.selectedItems.put(item.id, item)
        if (recycleBinAdapter.isSelectionMode()) {
            recycleBinAdapter.notifySelectionChanged()
        } else {
            recycleBinAdapter.enableSelectionMode()
        }
        // Returning true consumes the long press, so the ordinary click does not also fire.
        return true
    }

    private fun notifySelectionChanged() {
        selectionState.setValue(selectionMode.get() to selectedItems.size)
        // Rebinds every row so checkbox visibility follows the mode; the Unit payload marks this
        // as a partial update, and since no payload-aware bind is overridden, the full bind runs.
        notifyItemRangeChanged(0, itemCount, Unit)
    }

    fun clearSelection() {
        selectionMode.set(false)
        selectedItems.clear()
        notifySelectionChanged()
    }

    fun enableSelectionMode() {
        // getAndSet makes only the switch from off to on notify; a call while the mode is already
        // on does nothing.
        if (!selectionMode.getAndSet(true)) {
            notifySelectionChanged()
        }
    }

    fun getSelectedItems(): List<RecycleBinItem> {
        // Returns a copy, so later selection changes do not alter the list the caller holds.
        return selectedItems.values.toList()
    }

    fun isSelectionMode(): Boolean {
        return selectionMode.get()
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val recycleBinItem = getItem(position)
        if (recycleBinItem != null) {
            // The stored type is an index into FileType.entries. A value outside that range
            // throws.
            val mediaType = FileType.entries[recycleBinItem.media.type]
            val placeholderDrawable = Utils.getMediaIcon(mediaType)
            holder.titleView.text = recycleBinItem.media.name
            holder.videoIcon.visibility = if (mediaType == FileType.VIDEO) View.VISIBLE else View.GONE
            holder.sizeView.text = Utils.formatFileSize(recycleBinItem.media.size)
            holder.dateView.text = Utils.formatDate(recycleBinItem.media.date, "dd/MM/yyyy")
            holder.checkBox.visibility = if (isSelectionMode()) View.VISIBLE else View.GONE
            // Read from the shared selection so that a recycled holder shows the checked state of
            // its current item, not of the item it showed before.
            holder.checkBox.isChecked = selectedItems.containsKey(recycleBinItem.id)
            holder.countView.visibility = View.VISIBLE
            val itemCount = holder.itemView.context.getString(
                R.string.item_picked,
                Utils.getDaysLeft(recycleBinItem.deletedAt)
            )
            holder.countView.text = itemCount

            // A recycled holder keeps the center-crop of its last image, so the placeholder starts
            // from the layout's fit-center again.
            holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            Glide.with(holder.itemView.context)
                .load(recycleBinItem.media.path)
                .placeholder(placeholderDrawable)
                .listener(object : RequestListener<Drawable> {

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide handle the failure as usual, and the
                        // thumbnail keeps its fit-center scaling.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Loaded images are cropped to fill the thumbnail; returning false below
                        // still lets Glide set the drawable on the view.
                        holder.thumbnailView.setScaleType(
                            ImageView.ScaleType.CENTER_CROP
                        )
                        return false
                    }

                }).into(
                    holder.thumbnailView
                )
            // Listeners are replaced on every bind so they capture the item now at this position
            // instead of the holder's earlier item.
            holder.itemView.setOnClickListener { view -> handleItemClick(this, recycleBinItem, holder, view) }
            holder.itemView.setOnLongClickListener { view -> this.handleItemLongClick(this, recycleBinItem, view) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.recycle_bin_item, parent, false)
        return MyHolder(inflate)
    }

    fun selectAll() {
        // Replaces any previous selection with every item in the current list and turns the mode
        // on even if it was off.
        selectionMode.set(true)
        selectedItems.clear()
        for (item in this.currentList) {
            selectedItems.put(item.id, item)
        }
        notifySelectionChanged()
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: MaterialCheckBox
        val countView: MaterialTextView
        val dateView: MaterialTextView
        val sizeView: MaterialTextView
        val thumbnailView: AppCompatImageView
        val titleView: MaterialTextView
        val videoIcon: AppCompatImageView

        /**
         * Views are looked up once per holder here, so each bind reuses them instead of searching
         * the layout again.
         */
        init {
            titleView = itemView.findViewById<MaterialTextView>(R.id.title)
            sizeView = itemView.findViewById<MaterialTextView>(R.id.size)
            dateView = itemView.findViewById<MaterialTextView>(R.id.date)
            thumbnailView = itemView.findViewById<AppCompatImageView>(R.id.thumbnail)
            videoIcon = itemView.findViewById<AppCompatImageView>(R.id.video_icon)
            checkBox = itemView.findViewById<MaterialCheckBox>(R.id.checkbox)
            countView = itemView.findViewById<MaterialTextView>(R.id.size_count)
        }
    }
}
