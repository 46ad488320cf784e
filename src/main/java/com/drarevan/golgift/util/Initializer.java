/*
 * Runs the startup chain that refreshes an expired login if needed, then loads the city list, then
 * the defaults, and stores each result in static fields of ThisApp before telling the listener
 * that initialization finished. Each step is started from the previous step's callback, so the
 * order is always authentication, cities, defaults. The outcome of the login refresh does not stop
 * the chain. setListener must be called before the chain ends, since the last step calls the
 * listener directly.
 */
package com.drarevan.golgift.util;

import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.buyingprocess.provider.CityListProvider;
import com.drarevan.golgift.buyingprocess.provider.DefaultsProvider;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.model.City;
import com.drarevan.golgift.model.Defaults;

import java.util.ArrayList;

/**
 * Manages loading essential info from server before providing most of the result
 */

public class Initializer implements
        Authentication.AuthenticationStatusChanged,
        CityListProvider.CityListProviderListener,
        DefaultsProvider.DefaultsProviderListener {

    public void setListener(InitializerInteraction listener) {
        this.listener = listener;
    }

    public InitializerInteraction listener;

    /**
     * Only a login that exists but has expired is refreshed; a valid login or no login goes
     * straight to loading cities.
     */
    public void init() {
        Authentication authentication = Authentication.instance;
        if (authentication.isLoggedInButExpired()) {
            // Registering this object routes the refresh result to one of the three callbacks
            // below, each of which starts the city list load.
            authentication.setListener(this);
            authentication.refreshToken();
        } else {
            CityListProvider cityListProvider = new CityListProvider();
            cityListProvider.setListener(this);
            cityListProvider.loadCityList();
        }
    }

    @Override
    public void onSuccessfulProcess(Authentication.Status status) {
        CityListProvider cityListProvider = new CityListProvider();
        cityListProvider.setListener(this);
        cityListProvider.loadCityList();

    }

    /**
     * Failure and error continue the same way as success, so startup goes on even without a valid
     * login.
     */
    @Override
    public void onFailedProcess(Authentication.Status status) {
        CityListProvider cityListProvider = new CityListProvider();
        cityListProvider.setListener(this);
        cityListProvider.loadCityList();

    }

    @Override
    public void onErrorProcess(Authentication.Status status) {
        CityListProvider cityListProvider = new CityListProvider();
        cityListProvider.setListener(this);
        cityListProvider.loadCityList();
    }

    @Override
    public void cityListDataProvided(ArrayList<City> citiesList) {
        // Cities are stored before defaults are requested, so ThisApp.citiesList is already set
        // when initializeFinished runs.
        ThisApp.citiesList = citiesList;

        DefaultsProvider defProvider = new DefaultsProvider();
        defProvider.setListener(this);
        defProvider.loadDefaults();

    }

    @Override
    public void defaultsDataProvided(Defaults defaults) {
        ThisApp.defaults = defaults;

        listener.initializeFinished();
    }

    public interface InitializerInteraction {
        void initializeFinished();
    }
}
