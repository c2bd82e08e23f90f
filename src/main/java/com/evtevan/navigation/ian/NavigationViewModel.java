/*
 * Holds the current navigation method and its integer type as two separate LiveData values for
 * observers. The setters use setValue, so they must run on the main thread, and the two values
 * update independently.
 */
package com.evtevan.navigation.ian;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;

public class NavigationViewModel extends ViewModel {

    private MutableLiveData<NavigationMethod> methodData = new MutableLiveData<>();
    private MutableLiveData<Integer> typeData = new MutableLiveData<>();

    public LiveData<NavigationMethod> getMethod() {
        return methodData;
    }

    public LiveData<Integer> getType() {
        return typeData;
    }

    public void setMethod(NavigationMethod method) {
        methodData.setValue(method);
    }

    public void setType(Integer type) {
        typeData.setValue(type);
    }
}
