/*
 * Fetches the output option strings from the API and returns them through a ResponseListener,
 * caching the list in LiveData for later getData calls. The request is subscribed on the io
 * scheduler with results delivered on the main thread, and its subscription is held in mDisposable
 * until onCleared disposes it.
 */
package com.garrilin.switcher.ui.activity.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class OutputOptionsViewModel : ViewModel() {

    private val TAG = OutputOptionsViewModel::class.java.name
    val mDisposable = CompositeDisposable()

    private var outputsMutableLiveData = MutableLiveData<ArrayList<String>>()


    fun getData(updateDataCallback: ResponseListener) {
        // Any non-null cached list, even an empty one, is returned at once on the caller's thread
        // without a request. A failed fetch caches nothing, so the next call tries again.
        if (outputsMutableLiveData.value != null) {
            updateDataCallback.onComplete(outputsMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)
            mDisposable.add(apiService
                .getOutputOptions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result: ArrayList<String> ->
                        Logger.log(TAG, "response getOutputOptions $result")
                        outputsMutableLiveData.postValue(result)
                        updateDataCallback.onComplete(result)
                    }
                ) { error: Throwable ->
                    Logger.log(TAG, "ERROR getOutputOptions $error")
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
