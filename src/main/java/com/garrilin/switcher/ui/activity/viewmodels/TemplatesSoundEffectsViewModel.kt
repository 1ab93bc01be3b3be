/*
 * Fetches sound effect templates as SoundSource items from the API and caches the list in
 * LiveData. getData replies to the ResponseListener from the cache when one exists, or otherwise
 * through a request run on the io scheduler and observed on the main thread. onCleared disposes
 * mDisposable to cancel an unfinished request.
 */
package com.garrilin.switcher.ui.activity.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class TemplatesSoundEffectsViewModel : ViewModel() {

    private val TAG = TemplatesImagesViewModel::class.java.name
    val mDisposable = CompositeDisposable()

    private var templatesMutableLiveData = MutableLiveData<ArrayList<SoundSource>>()


    fun getData(updateDataCallback: ResponseListener) {
        // The cached path calls onComplete synchronously on the caller's thread, while the network
        // path calls back later on the main thread. The callback can therefore run either before
        // or after getData returns.
        if (templatesMutableLiveData.value != null) {
            updateDataCallback.onComplete(templatesMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)
            mDisposable.add(apiService
                .getTemplatesSoundEffects(Helper.generateRandomString(64))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result: ArrayList<SoundSource> ->
                        Logger.log(TAG, "response getSoundEffects$result")
                        templatesMutableLiveData.postValue(result)
                        updateDataCallback.onComplete(result)
                    }
                ) { error: Throwable ->
                    Logger.log(TAG, "ERROR getSoundEffects $error")
                    updateDataCallback.onError(error)
                }
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        mDisposable.dispose()
    }
}
