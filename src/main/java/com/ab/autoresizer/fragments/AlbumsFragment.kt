/*
 * Shows the device's images grouped into folder albums, then opens one folder as a sectioned grid
 * where its images can be searched by name, sorted, selected, and deleted, shared or sent to
 * compression. The repo's image list reaches the fragment through FolderAdapter.ViewModel, is
 * grouped by parent directory into FolderData rows, and a tap on a row calls openFolder.
 * openFolder stores the folder and calls applyFilter, which filters the folder's images by the
 * query, sorts them by currentSortBy and hands them to SectionAdapter. Back presses step out in
 * order: first the selection, then the open folder.
 */
package com.ab.autoresizer.fragments

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.CompressionActivity
import com.ab.autoresizer.activities.GalleryActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.adapter.SectionAdapter
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.sdcardpermission.SDCardPermission
import com.ab.autoresizer.utils.glideSmall
import com.ab.autoresizer.utils.shareUri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AlbumsFragment : Fragment(R.layout.fragment_albums) {


    /**
     * Sort codes held in currentSortBy; applyFilter maps each to a sort, and ORDER_BY_DEFAULT (or
     * any unknown value) keeps the filtered order and passes sort=false to the adapter.
     */
    val ORDER_BY_DEFAULT = -1
    val ORDER_BY_TIME_ASEC =0
    val ORDER_BY_TIME_DES =1
    val ORDER_BY_NAME_ASEC =2
    val ORDER_BY_NAME_DES =3
    val ORDER_BY_SIZE_ASEC =4
    val ORDER_BY_SIZE_DES =5

    // Empty until a folder is opened, so a search or sort on the folder list finds nothing to show
    private var folderAllImages: List<Image> = arrayListOf()
    /**
     * Assigned by applyFilter or openFolder(null) before it is read; applyFilter assigns it before
     * reading it.
     */
    private lateinit var folderFilteredImages: List<Image>


   private lateinit var sectionAdapter: SectionAdapter
    /**
     * Kept across searches and across opening another folder; only openFolder(null) resets it to
     * the default.
     */
    var currentSortBy = ORDER_BY_DEFAULT
    /**
     * Non-null exactly while a folder's grid is shown; isFolderOpen and onDelete read it.
     */
    private var openedfolder: FolderAdapter.FolderData? = null


    /**
     * Set only in onDelete when SD card images must be deleted without a known SD card path, so
     * onActivityResult can forward the permission result to it.
     */
    private var sdCardPermission: SDCardPermission? = null




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)




        // The fragment starts on the folder list with the image grid hidden.
        requireView().findViewById<RecyclerView>(R.id.folderRecycler).visibility= View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility= View.GONE


        val folderAdapter = FolderAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.folderRecycler).adapter= folderAdapter
        requireView().findViewById<RecyclerView>(R.id.folderRecycler).layoutManager= LinearLayoutManager(requireContext())

        sectionAdapter = SectionAdapter(this)
        // Three-column grid; the span lookup below lets section headers span all three columns.
        val manager = GridLayoutManager(requireActivity(), 3)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // view type 0 takes the whole row, all others one cell
                return when (sectionAdapter.getSectionItemViewType(position)) {
                    0 -> 3
                    else -> 1
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).layoutManager= manager

        requireView().findViewById<RecyclerView>(R.id.imagesRecycler).adapter= sectionAdapter

        requireView().findViewById<ImageView>(R.id.selectAll).setOnClickListener {
            sectionAdapter.selectAll()
        }

        // The ViewModel is scoped to this fragment, and the observer is tied to
        // viewLifecycleOwner, so it stops when the view is destroyed.
        val viewModel = ViewModelProvider(this)[FolderAdapter.ViewModel::class.java]
        viewModel.images.observe(viewLifecycleOwner, Observer {
            // Folders are grouped in a HashMap, so the list follows the map's iteration order, not
            // the order of the images.
            val folders = HashMap<String,FolderAdapter.FolderData>()
            val arrayList = ArrayList<FolderAdapter.FolderData>()
            it.forEach { image ->
                // Folders are told apart by their whole path (a Camera folder on the phone and one
                // on the SD card are two albums) and shown by their name.
                val folderPath = File(image.originalPath).parent!!
                val folderName = File(image.originalPath).parentFile!!.name
                if(folders.containsKey(folderPath)){
                    folders[folderPath]!!.images.add(image)
                }else{
                    // The first image met in a folder gives its path to FolderData, and
                    // onBindViewHolder uses that path as the folder thumbnail. For example,
                    // /x/Camera/1.jpg then /x/Camera/2.jpg give one row titled "Camera" with
                    // 1.jpg's thumbnail and a count of 2.
                    folders[folderPath] =
                        FolderAdapter.FolderData(folderName, image.originalPath, arrayListOf(image))
                }
            }
            folders.forEach{
                arrayList.add(it.value)
            }
            // The setter calls notifyDataSetChanged, so assigning a new list is enough to redraw.
            folderAdapter.folders= arrayList
            // The placeholder shows only when there are no images at all.
            if (arrayList.isEmpty()){
                requireView().findViewById<ImageView>(R.id.placeHolder).visibility= View.VISIBLE
            }else{
                requireView().findViewById<ImageView>(R.id.placeHolder).visibility= View.GONE
            }
        })





        // Filtering runs only on the keyboard's search action; returning true consumes it, and
        // other actions fall through to the default handling.
        requireView().findViewById<EditText>(R.id.queryTv).setOnEditorActionListener { v, actionId, event ->
            if (actionId ==
                EditorInfo.IME_ACTION_SEARCH
            ) {
                applyFilter()
                true
            } else {
                false
            }
        }

        requireView().findViewById<ImageView>(R.id.sortByButton).setOnClickListener {
            val popup = PopupMenu(it.context,it)
            popup.menuInflater.inflate(R.menu.sort_menu, popup.menu)
            popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                when(item.itemId){
                    R.id.sortDefault ->{
                        currentSortBy= ORDER_BY_DEFAULT
                    }
                    R.id.sortNameAsec ->{
                        currentSortBy = ORDER_BY_NAME_ASEC
                    }
                    R.id.sortNameDes ->{
                        currentSortBy = ORDER_BY_NAME_DES
                    }
                    R.id.sortSizeAsec ->{
                        currentSortBy = ORDER_BY_SIZE_ASEC
                    }
                    R.id.sortSizeDes ->{
                        currentSortBy = ORDER_BY_SIZE_DES
                    }
                    R.id.sortTimeAsec ->{
                        currentSortBy = ORDER_BY_TIME_ASEC
                    }
                    R.id.sortTimeDes ->{
                        currentSortBy = ORDER_BY_TIME_DES
                    }
                }
                // Runs even when an unknown item leaves currentSortBy unchanged, so the grid is
                // rebuilt on every menu choice.
                applyFilter()
                return@OnMenuItemClickListener true
            })
            popup.show()
        }





    }
    
    fun isFolderOpen(): Boolean {
        return openedfolder != null
    }
    
    

    /**
     * A non-null folder shows its grid with an empty query. Null returns to the folder list and
     * resets the query, the image lists, the sort and the grid.
     */
    internal fun openFolder(data: FolderAdapter.FolderData?) {
        openedfolder= data
        if (openedfolder!= null){
            requireView().findViewById<RecyclerView>(R.id.folderRecycler).visibility= View.GONE
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility= View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.selectAllLayout).visibility= View.VISIBLE
            // Cleared before applyFilter so a query typed for the previous folder doesn't hide
            // images in this one.
            requireView().findViewById<EditText>(R.id.queryTv).setText("")
            folderAllImages= openedfolder!!.images
            applyFilter()
        }else{
            requireView().findViewById<RecyclerView>(R.id.folderRecycler).visibility= View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.imagesRecycler).visibility= View.GONE
            requireView().findViewById<LinearLayout>(R.id.selectAllLayout).visibility= View.GONE
            requireView().findViewById<EditText>(R.id.queryTv).setText("")
            folderAllImages= arrayListOf()
            folderFilteredImages= arrayListOf()
            currentSortBy = ORDER_BY_DEFAULT
            sectionAdapter.setImages(arrayListOf())
        }
    }


    internal fun applyFilter() {
        // A blank or whitespace-only query becomes null, which means no filtering.
        val query = requireView().findViewById<EditText>(R.id.queryTv).text.toString().trim().let { if(it=="") null else it }

        // Case-insensitive substring match on the file name without its extension: "img" matches
        // "IMG_001.jpg", but "jpg" does not match it.
        folderFilteredImages= if (query!=null) folderAllImages.filter { File(it.originalName).nameWithoutExtension.contains(query,true) } else folderAllImages

        // Tells SectionAdapter whether a user-chosen order is in effect; it stays false for the
        // default order.
        var sort= false
        folderFilteredImages = when(currentSortBy){
            ORDER_BY_NAME_ASEC ->{
                sort= true
                folderFilteredImages.sortedBy { it.originalName }
            }
            ORDER_BY_NAME_DES ->{
                sort= true
                folderFilteredImages.sortedByDescending { it.originalName }
            }
            ORDER_BY_SIZE_ASEC ->{
                sort= true
                folderFilteredImages.sortedBy { it.originalSize }
            }
            ORDER_BY_SIZE_DES ->{
                sort= true
                folderFilteredImages.sortedByDescending { it.originalSize }
            }
            ORDER_BY_TIME_ASEC ->{
                sort= true
                folderFilteredImages.sortedBy { it.created }
            }
            ORDER_BY_TIME_DES ->{
                sort= true
                folderFilteredImages.sortedByDescending { it.created }
            }
            else ->{
                folderFilteredImages
            }
        }

        sectionAdapter.setImages(folderFilteredImages, sort)

    }




    /**
     * Holds the fragment so a tap on a folder row can call openFolder.
     */
    class FolderAdapter(private val albumsFragment: AlbumsFragment) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {
        var folders: ArrayList<FolderData> = ArrayList()
            set(value) {
                field= value
                notifyDataSetChanged()
            }

        class ViewModel: androidx.lifecycle.ViewModel(){
            val images = ImagesRepo.images
        }

        /**
         * images is a var so onDelete can replace it with a copy that leaves out deleted images.
         */
        class FolderData( val title: String,
                         val path: String,
                          var images: ArrayList<Image> = ArrayList()
        )

        class FolderViewHolder(v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            /**
             * Inflating without a parent drops the layout params, so full width is set here by
             * hand.
             */
            val view = View.inflate(parent.context, R.layout.recycler_folder,null)
            view.layoutParams= ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            return FolderViewHolder(view)
        }

        override fun getItemCount(): Int {
           return folders.size
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            val view = holder.itemView
            val item = folders[position]
            view.findViewById<ImageView>(R.id.folderImage).glideSmall(item.path)
            view.findViewById<TextView>(R.id.folderTitle).text= item.title
            // The count is the list size when the row is bound.
            view.findViewById<TextView>(R.id.imagesCount).text= item.images.size.toString()
            view.setOnClickListener {
                this.albumsFragment.openFolder(item)
            }
        }


    }



    /**
     * Does nothing before the grid adapter exists. Otherwise it asks for confirmation. On delete
     * it checks whether any selected image is on the SD card; if so and no SD card path is known,
     * it asks for SD card permission and deletes only if that is granted. In every other case it
     * deletes at once. After deleting, the open folder is reopened without the deleted images.
     */
    fun onDelete(){
        if (!this::sectionAdapter.isInitialized) return
        // A copy, so later changes to the adapter's selection, such as clearSelection below, don't
        // reach the list to delete.
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val dialogView = View.inflate(requireContext(), R.layout.dialog_delete_image, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // A transparent window background lets the dialog layout's own shape show.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireContext(),android.R.color.transparent)))
        alertDialog.show()
        dialogView.findViewById<TextView>(R.id.titleTv).text= getString(R.string.delete_images)
        dialogView.findViewById<TextView>(R.id.messageTv).text= getString(R.string.are_you_sure_you_want_to_delete_selected_images)
        dialogView.findViewById<TextView>(R.id.delete).setOnClickListener {
            alertDialog.dismiss()
            sectionAdapter.clearSelection()

            GlobalScope.launch(Dispatchers.Main) {
                // map evaluates every image before any checks the results.
                val fromSDCard = selectedImages.map { image->
                    Files.isFromSDCard(requireContext(), File(image.originalPath))
                }.any { it }

                if (fromSDCard && SettingsActivity.sdCardPath==null){
                    // The fragment is passed in so the permission flow can start its request from
                    // here; the result comes back through onActivityResult.
                    sdCardPermission = SDCardPermission(requireContext(), null, this@AlbumsFragment) {
                        if (it){
                            ImagesRepo.deleteImage(requireContext(),selectedImages, false)
                            openedfolder?.let { openedfolder ->
                                openedfolder.images= ArrayList(openedfolder.images.filter { !selectedImages.contains(it) })
                                openFolder(openedfolder)
                            }

                        }
                    }
                }else{
                    ImagesRepo.deleteImage(requireContext(),selectedImages, false)
                    openedfolder?.let { openedfolder ->
                        openedfolder.images= ArrayList(openedfolder.images.filter { !selectedImages.contains(it) })
                        openFolder(openedfolder)
                    }
                }
            }

        }
        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            alertDialog.dismiss()
        }
        requireActivity().onBackPressed()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Does nothing when no SD card permission request was made.
        sdCardPermission?.onResult(requestCode,resultCode,data)
    }

    /**
     * Does nothing before the adapter exists. Otherwise it builds one multi-item send intent from
     * the selected images' share URIs, with read permission granted so the receiving app can open
     * them, and shows a chooser.
     */
    fun onShare(){
        if (!this::sectionAdapter.isInitialized) return
        val selectedImages = ArrayList(sectionAdapter.selectedImages)
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "image/jpg"
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        shareIntent.putParcelableArrayListExtra(
            Intent.EXTRA_STREAM,
            ArrayList<Uri>().apply {
                selectedImages.forEach { image ->
                    add(requireContext().shareUri(image.originalPath))
                }
            })
        startActivity(Intent.createChooser(shareIntent, "Share image using"))
        requireActivity().onBackPressed()

    }

    /**
     * The cast requires a GalleryActivity host; any other host throws ClassCastException.
     */
    fun onSelection(start: Boolean) {
        (requireActivity() as GalleryActivity).onSelection(start)
    }

    fun onCompressClick() {
        if (!this::sectionAdapter.isInitialized) return
        // The selection goes to CompressionActivity through the shared ImagesRepo.selectedImages
        // LiveData, and the "FromSelection" extra set to true marks it as coming from here.
        ImagesRepo.selectedImages.value= ArrayList(sectionAdapter.selectedImages)
        startActivity(Intent(requireContext(), CompressionActivity::class.java).putExtra("FromSelection",true))
        requireActivity().onBackPressed()
    }

    /**
     * Sends the given text followed by a space and the compress string to the host activity.
     */
    fun updateText(text: String) {
        (requireActivity() as GalleryActivity).onUpdateText("$text ${getString(R.string.compress)}")
    }

    /**
     * Returns true when it handled the press. With a selection active inside an open folder, the
     * first press clears the selection, the second closes the folder, and the third returns false
     * so the activity handles it.
     */
    fun onBackPressed():Boolean{
        if (this::sectionAdapter.isInitialized){
            if(sectionAdapter.selection){
                sectionAdapter.clearSelection()
                return true
            }
        }
        if (requireView().findViewById<RecyclerView?>(R.id.imagesRecycler)?.visibility== View.VISIBLE){
            openFolder(null)
            return true
        }
        return false

    }



}
