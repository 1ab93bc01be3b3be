/*
 * Requests image templates from the API and keeps them in LiveData, so later getData calls reuse
 * them instead of fetching again. Results travel from the io scheduler to the main thread and then
 * to the ResponseListener: onComplete with the list or onError with the Throwable. onCleared
 * disposes mDisposable, which cancels the subscription.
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

class TemplatesImagesViewModel : ViewModel() {

    private val TAG = TemplatesImagesViewModel::class.java.name
    val mDisposable = CompositeDisposable()

    private var templatesMutableLiveData = MutableLiveData<ArrayList<Template>>()


    fun getData(updateDataCallback: ResponseListener) {
        // A non-null value, even an empty list, short-circuits to onComplete on the calling
        // thread. The argument from Helper.generateRandomString(64) is produced only when a
        // request is actually made.
        if (templatesMutableLiveData.value != null) {
            updateDataCallback.onComplete(templatesMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)
            mDisposable.add(apiService
                .getTemplatesImages(Helper.generateRandomString(64))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result: ArrayList<Template> ->
                        Logger.log(TAG, "response getTemplatesImages $result")
                        templatesMutableLiveData.postValue(result)
                        updateDataCallback.onComplete(result)
                    }
                ) { error: Throwable ->
                    Logger.log(TAG, "ERROR getTemplatesImages $error")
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
