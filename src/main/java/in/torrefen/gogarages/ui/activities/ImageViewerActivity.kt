/*
 * Shows images full screen as a horizontal pager. Callers use one of the two start helpers,
 * passing either a single "image" string or an "images" list plus a "pos" index. onCreate turns
 * the extras into a list and hands it to Adapter, which makes one PhotoView per page and loads
 * each item with Glide. PagerSnapHelper gives one-image-per-swipe paging, and CircleIndicator2
 * draws dots from that same snap helper and the adapter's data changes. The close button and the
 * home action both call onBackPressed.
 */
package `in`.torrefen.gogarages.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.github.chrisbanes.photoview.PhotoViewAttacher
import `in`.torrefen.gogarages.R
import me.relex.circleindicator.CircleIndicator2

class ImageViewerActivity : BaseActivity() {

    var image: String? = null
    var mPhotoView: PhotoView? = null

    companion object {
        fun start(context: Context, image: String) {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra("image", image)
            context.startActivity(intent)
        }
        fun start(context: Context, images:ArrayList<String>,pos:Int) {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra("images", images)
            intent.putExtra("pos", pos)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_viewer)
        findViewById<AppCompatImageButton>(R.id.btnClose)
            .setOnClickListener { onBackPressed() }
        image = intent.getStringExtra("image")
        // If "images" is missing, this falls back to an empty list so the single-image path below
        // can fill it.
        val images = intent.getStringArrayListExtra("images") ?: arrayListOf()
        val pos = intent.getIntExtra("pos",0)
        // Without a list, show the single image that was passed in
        if (images.isEmpty()) {
            // With neither extra present, image is null and the !! throws. For example,
            // start(context, "a.jpg") produces images ["a.jpg"] with pos 0.
            images.add(image!!)
        }

        val pagerSnapHelper: PagerSnapHelper = PagerSnapHelper()
        val layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val adapter = Adapter()
        adapter.setItems(images)

        findViewById<RecyclerView>(R.id.rvImages).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvImages).adapter = adapter
        // pos defaults to 0 when absent. It is not checked against the list size before scrolling.
        findViewById<RecyclerView>(R.id.rvImages).scrollToPosition(pos)
        pagerSnapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.rvImages))
        val indicator = findViewById<CircleIndicator2>(R.id.indicator)
        // The indicator takes the same snap helper as the RecyclerView, so its dots follow the
        // page that snaps into place.
        indicator.attachToRecyclerView(findViewById<RecyclerView>(R.id.rvImages),pagerSnapHelper)
        // The observer is registered after setItems has already run, so it only hears about later
        // changes to the adapter's data.
        adapter.registerAdapterDataObserver(indicator.getAdapterDataObserver())
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {
        private val items = ArrayList<String>()
        /**
         * The adapter keeps its own copy: it clears, copies and then notifies, so later changes to
         * the caller's list do not reach it.
         */
        fun setItems(items: List<String>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Each page is a PhotoView built in code and set to MATCH_PARENT, so it fills the
            // RecyclerView's width and height.
            val photoView = PhotoView(parent.context)
            photoView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT
            )
            return ViewHolder(photoView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(item: String) {
                // onCreateViewHolder only ever creates PhotoView items, so this check always
                // passes for holders from this adapter.
                if (itemView is PhotoView) {
                    Glide.with(itemView.context).load(item).into(itemView as PhotoView)
                    // A new PhotoViewAttacher is created on the view, and update() is called on
                    // each bind, after the Glide load has been started for this position's item.
                    PhotoViewAttacher(itemView as PhotoView).update()
                }
            }
        }
    }

}
