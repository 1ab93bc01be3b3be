/*
 * Obtains the default templates from the API, holds them in a LiveData cache and delivers them to
 * the ResponseListener given to getData. The first call, or any call after a failure, starts a
 * request on the io scheduler with results on the main thread. Calls after a successful load are
 * answered synchronously from the cache. mDisposable is private and is disposed in onCleared,
 * cancelling a pending request.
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

class TemplatesDefaultViewModel : ViewModel() {
    private val TAG = TemplatesDefaultViewModel::class.java.name
    private val mDisposable = CompositeDisposable()
    private var templatesMutableLiveData = MutableLiveData<ArrayList<Template>>()

    fun getData(updateDataCallback: ResponseListener) {
        if (templatesMutableLiveData.value != null) {
            updateDataCallback.onComplete(templatesMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)
            mDisposable.add(
                apiService
                    .getTemplatesDefault(Helper.generateRandomString(64))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result: ArrayList<Template> ->
                            Logger.log(TAG, "response getTemplates $result")
                            // The listener is notified with result directly because postValue only
                            // schedules the cache update. Until that update lands, the cache still
                            // reads null and another getData call would request again.
                            templatesMutableLiveData.postValue(result)
                            updateDataCallback.onComplete(result)
                        }
                    ) { error: Throwable ->
                        Logger.log(TAG, "ERROR getTemplates $error")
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
