package com.calvevio.buttonview.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * El pool de hilos en el que se ejecutan todas las AsyncTask de la app.
 */
public class ThreadPoolSingleton {

    private static ThreadPoolSingleton instance;

    public final ExecutorService pool = Executors.newFixedThreadPool(4);

    public static synchronized ThreadPoolSingleton getInstance() {
        if (instance == null)
            instance = new ThreadPoolSingleton();
        return instance;
    }
}
