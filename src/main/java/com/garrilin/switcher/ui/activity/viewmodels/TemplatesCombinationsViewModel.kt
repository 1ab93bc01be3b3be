/*
 * Retrieves template combinations from the API and caches them in LiveData, so repeated getData
 * calls on the same ViewModel skip the network and answer the ResponseListener immediately. A
 * fetch runs on the io scheduler, delivers on the main thread and is registered in mDisposable.
 * onCleared disposes mDisposable to stop an outstanding request.
 */
package com.garrilin.switcher.ui.activity.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class TemplatesCombinationsViewModel : ViewModel() {

    private val TAG = TemplatesCombinationsViewModel::class.java.name
    val mDisposable = CompositeDisposable()

    private var templatesMutableLiveData = MutableLiveData<ArrayList<Template>>()


    fun getData(updateDataCallback: ResponseListener) {
        if (templatesMutableLiveData.value != null) {
            updateDataCallback.onComplete(templatesMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)
            // Helper.generateRandomString(64) is evaluated anew for each request, and only when
            // the cache is empty. On error nothing is cached and onError receives the Throwable,
            // so a later call tries again.
            mDisposable.add(apiService
                .getTemplatesCombinations(Helper.generateRandomString(64))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result: ArrayList<Template> ->
                        Logger.log(TAG, "response getTemplatesCombinations $result")
                        templatesMutableLiveData.postValue(result)
                        updateDataCallback.onComplete(result)
                    }
                ) { error: Throwable ->
                    Logger.log(TAG, "ERROR getTemplatesCombinations $error")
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
