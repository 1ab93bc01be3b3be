package com.garrilin.switcher.ui.activity

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.TemplateCombination
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.RTMPSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.media.IMediaSource
import com.galleno.network.INetworkSink
import com.galleno.network.INetworkSource
import com.galleno.player.LivePlayer
import com.galleno.rtmp.RtmpServer
import java.net.SocketAddress
import java.util.ConcurrentModificationException

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    val TAG: String = MainSwitcherActivity::class.java.name

    private var server: RtmpServer? = null
    private var selectedCombination: CombinationSource? = null
    private lateinit var sourceLiveAdapter: SourceAdapter
    private var sourceAdapter: SourceAdapter? = null
    private val fullscreenSourcesInTheMix = ArrayList<Source>()
    private var videoSource: VersatileVideoSource? = null
    private var activeCombination: CombinationSource? = null
    private var overlayParameters0: VideoSourceAdditionalParameters? = null
    private var overlayParameters1: VideoSourceAdditionalParameters? = null

    override fun onItemClick(position: Int, item: Any) {
        if (item  is Source) {
            if (item is CombinationSource){
                if (selectedCombination==null){
                    val combinations = AppController.databaseInstance.combinationOptionsDao().getAll(item.uid!!)
                    if (!combinations.isNullOrEmpty()) {
                        item.combinationPreparing = true
                        item.combinations = combinations
                        this.selectedCombination = item

                        val options = selectedCombination!!.combinations!!.first()
                        options.selected = true
                        (sourceAdapter!!.items[position] as CombinationSource).combinationPreparing = true
                        sourceAdapter!!.notifyItemChanged(position)
                        findViewById<TextView>(R.id.part_switcher_output_preview_message).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.part_switcher_output_preview_message).text = getString(R.string.select_source) + options.name
                    }
                }
            }
            else {
                Logger.log(TAG,"selectedCombination1 $selectedCombination")
                val options = selectedCombination!!.combinations!!.firstOrNull { (it).selected }
                if (options!=null) {
                    if (setSourceToCombination(item,options,position,false)){
                        // The next option still waiting for a source becomes the selected one
                        var optionsWithAnotherSelected = selectedCombination!!.combinations!!.firstOrNull { (it).source ==null }
                        selectedCombination!!.combinations!!.forEach { (it).selected=false }
                        if (optionsWithAnotherSelected !=null) {
                            optionsWithAnotherSelected.selected = true
                            findViewById<TextView>(R.id.part_switcher_output_preview_message).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.part_switcher_output_preview_message).text = getString(R.string.select_source) + optionsWithAnotherSelected.name
                        }
                        else {
                                val combinationSelections = activeCombination
                                if (combinationSelections != null) {
                                    for (sourceOptionInSelections in combinationSelections.combinations!!) {
                                        for (sourceOptionInAnotherCombination in selectedCombination!!.combinations!!) {
                                            if (sourceOptionInSelections.source?.id == sourceOptionInAnotherCombination.source?.id) {
                                                sourceOptionInSelections.source = null
                                            }
                                        }
                                    }
                                    activeCombination = null;
                                }
                            Logger.log(TAG, "removeremovefullscreenSourcesInTheMix=" + fullscreenSourcesInTheMix.size)
                            removeFromFullscreen()
                                selectedCombination!!.combinationPreparing = false
                                selectedCombination!!.combinationAddAutomatically = true
                                val selectedCombinationInAdapterPosition = sourceAdapter!!.items.indexOfFirst { it == selectedCombination }
                                Logger.log(TAG, "selectedCombinationInAdapterPosition "  + selectedCombinationInAdapterPosition)
                                sourceAdapter!!.items[selectedCombinationInAdapterPosition] = selectedCombination!!
                                sourceAdapter!!.notifyItemChanged(selectedCombinationInAdapterPosition)
                                findViewById<RecyclerView>(R.id.switcher_sources_recycler).smoothScrollToPosition(selectedCombinationInAdapterPosition)
                                activeCombination = selectedCombination
                                selectedCombination = null
                            }
                    }
                }
            }
        }

    }

    private fun removeFromFullscreen() {
                try {
                    selectedCombination!!.combinations!!.forEach {
                        if (fullscreenSourcesInTheMix.isNotEmpty()) {
                            val sourcesIterator = fullscreenSourcesInTheMix.iterator()
                            while (sourcesIterator.hasNext()) {
                                val mixSource = sourcesIterator.next()
                                if (it.source?.id == mixSource?.id) {
                                    Logger.log(TAG, "removeremove " + mixSource?.id)
                                    fullscreenSourcesInTheMix.remove(mixSource)
                                }
                            }
                        }
                    }
                    } catch (e: ConcurrentModificationException){
                        Logger.logError(TAG, "ConcurrentModificationException removeFromFullscreenSourceList retry", e)
                        removeFromFullscreen()
                    }
                    catch (e: Exception){}
    }


    fun setSourceToCombination(item: Source, selectedSourceInCombination : TemplateCombination.Combination, position: Int, replace: Boolean): Boolean {
        if (item is StreamSource && !item.streamHasVideo()) {
            showOkDialog(getString(R.string.no_video_in_source), getString(R.string.no_video_in_source_text))
            return false
        }

        val scale = videoSource!!.width() / 960.0f
        Logger.log(TAG, "setSourceToCombination scale $scale")
        item.location = Rect(
                (selectedSourceInCombination.x * scale).toInt(),
                (selectedSourceInCombination.y * scale).toInt(),
                ((selectedSourceInCombination.x + selectedSourceInCombination.width) * scale).toInt(),
                ((selectedSourceInCombination.y + selectedSourceInCombination.height)  * scale).toInt()
        )
        Logger.log(TAG, "setSourceToCombination item.location ${item.location}")
        Logger.log(TAG, "setSourceToCombination selectedSourceInCombination.zOrder  ${selectedSourceInCombination.zOrder}")


        if (item is ImageSource) {
            if (selectedSourceInCombination.zOrder == AppConstants.Z_ORDER_0) {
                item.zOrder = AppConstants.Z_ORDER_0
                item.overlayParameters = overlayParameters0
                Logger.log(TAG, "${item.id} getOverlayParam set2 = overlayParameters0:")
            } else if (selectedSourceInCombination.zOrder == AppConstants.Z_ORDER_1) {
                item.zOrder = AppConstants.Z_ORDER_1
                item.overlayParameters = overlayParameters1
                Logger.log(TAG, "${item.id} getOverlayParam set2 = overlayParameters1:")
            }
        }
        setSourceCombinationMark(position, item,selectedSourceInCombination.name)

        if (replace) {
            item.addToLiveStream("setSourceToCombination-replace", selectedSourceInCombination.zOrder)
            item.addAudioToLiveStream()
            selectedSourceInCombination.source?.removeFromLiveStream()
            selectedSourceInCombination.source?.removeAudioFromLiveStream()
            selectedSourceInCombination.source = item
        }
        else {
            selectedSourceInCombination.source = item
        }
        return true

    }

    private fun setSourceCombinationMark(position: Int, item: Source, name: String?) {
        if (selectedCombination != null) {
            if (selectedCombination!!.combinationPreparing) {
                item.combinationMarkPreparing = name
            } else {
                item.combinationMarkPreparing = null
                item.combinationMark = name
            }
        } else {
            item.combinationMarkPreparing = null
            item.combinationMark = name
        }
        item.changeOnlyCombinationMark = true
        if (item is StreamSource) {
            sourceLiveAdapter.notifyItemChanged(position, item)
        } else {
            sourceAdapter!!.notifyItemChanged(position, item)
        }
    }
    private fun prepareStreamingServer() {
        try {
            Logger.log(TAG, "prepareStreamingServer started",true)
            server = RtmpServer()
            server!!.addEventListener(object : RtmpServer.EventListener {
                override fun onConnected(endPoint: SocketAddress?) {
                    Logger.log(TAG, "RtmpServer onConnected $endPoint",true)
                }

                override fun onDisconnected(endPoint: SocketAddress?, socketError: Int) {
                    Logger.logError(TAG, "RtmpServer onDisconnected socketError: ", socketError,true)
                    sourceLiveAdapter.items.firstOrNull { it.id == createRTMPPublisherId("$endPoint")}?.let { (it as StreamSource).removeFromAdapter() }
                }
                override fun onClientConnected(session: INetworkSink?) {
                    Logger.log(TAG, "onClientConnected ${session?.endPoint()?.toString()}",true)
                }

                override fun onPublisherConnected(session: INetworkSource?) {
                    session!!.accept(true)
                    Logger.log(TAG, "onPublisherConnected endPoint: ${session.endPoint()}",true)
                    val id = createRTMPPublisherId(session.endPoint().toString())
                    Logger.log(TAG, "onPublisherConnected id: $id",true)

                    var ip = session.endPoint().toString()

                    if (ip.contains(":")) {
                        ip = session.endPoint().toString().split(":")[0]
                    }
                    // The camera is named after the last octet of the publisher's address
                    val name = String.format(getString(R.string.camera_number), ip.split(".").last());
                    Logger.log(TAG, "onPublisherConnected name: $name",true)

                    val rtmpSource = RTMPSource(id, true, 0, false, null, true, true, true, true, id, id, name, session as IMediaSource, player = LivePlayer(session))
                    addNewSource(rtmpSource,false)
                }
            })
            server!!.startServer(1935)
            Logger.log(TAG, "RtmpServer started on port 1935",true)
            registerService(66247, "Switcher", "_switcher._tcp.")
        } catch (e: Exception) {
            Logger.logError(TAG, "RTMPServer cannot be started ", e,true)
            cleanup()
        }
    }

    private fun createRTMPPublisherId(pointString: String): String {
        return pointString.replace(":", "_").replace(".", "_").replace("/", "")
    }

}
