/*
 * Fetches subscription plans from the API's plans source and caches them in LiveData, so later
 * getPlans calls answer from memory through the ResponseListener. The Rx chain subscribes on the
 * io scheduler and observes on the main thread. onCleared clears the CompositeDisposable to cancel
 * a request still in flight.
 */
package com.garrilin.switcher.ui.activity.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class SubscriptionViewModel : ViewModel() {
    private val TAG = SubscriptionViewModel::class.java.name

    private var plansMutableLiveData = MutableLiveData<ArrayList<Plan>>()
    private var mDisposable = CompositeDisposable()

    fun getPlans(responseListener: ResponseListener) {
        // Only a null cache triggers a request. An empty plan list counts as loaded and is not
        // fetched again by this ViewModel.
        if (plansMutableLiveData.value != null) {
            responseListener.onComplete(plansMutableLiveData.value)
        } else {
            val apiService = AppController.retrofit.create(ApiInterface::class.java)

            mDisposable.add(apiService.plans.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { plans: ArrayList<Plan> ->
                        Logger.log(TAG, "response getPlans $plans")
                        Logger.log(TAG, "response getPlans " + plans.size)
                        plansMutableLiveData.postValue(plans)
                        responseListener.onComplete(plans)
                    }
                ) { error: Throwable ->
                    Logger.log(TAG, "ERROR getPlans $error")
                    responseListener.onError(error)
                }
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // clear cancels the held subscriptions but, unlike dispose, leaves the container able to
        // accept new ones.
        mDisposable.clear()
    }
}
