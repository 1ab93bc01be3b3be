/*
 * Loads the user's outputs via getUserOutputs, keeps them in a LiveData field as an in-memory
 * cache, and reports them through the ResponseListener passed to getData. Network work runs on the
 * io scheduler and callbacks on the main thread. The subscription is tracked in mDisposable so
 * onCleared can cancel an unfinished request.
 */
package com.garrilin.switcher.ui.activity.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.Output
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class OutputViewModel : ViewModel() {

    private val TAG = OutputViewModel::class.java.name
    val mDisposable = CompositeDisposable()

    private var outputsMutableLiveData = MutableLiveData<ArrayList<Output>>()


    fun getData(updateDataCallback: ResponseListener) {
        if (outputsMutableLiveData.value != null) {
            updateDataCallback.onComplete(outputsMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)
            mDisposable.add(apiService
                .getUserOutputs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result: ArrayList<Output> ->
                        Logger.log(TAG, "response getOutputs $result")
                        // postValue applies the list later on the main thread, so a getData call
                        // made before that dispatch still finds null and issues another request.
                        // The listener therefore gets the result directly rather than waiting for
                        // the cache.
                        outputsMutableLiveData.postValue(result)
                        updateDataCallback.onComplete(result)
                    }
                ) { error: Throwable ->
                    Logger.log(TAG, "ERROR getOutputs $error")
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
