// Stand-in for Firebase's FirebaseApp and FirebaseOptions: apps kept by name in this process.
package com.google.firebase

import android.content.Context

class FirebaseOptions(val values: Map<String, String>) {

    class Builder {
        private val values = mutableMapOf<String, String>()

        fun setApiKey(apiKey: String) = apply { values["apiKey"] = apiKey }

        fun setApplicationId(applicationId: String) = apply { values["applicationId"] = applicationId }

        /**
         * build checks nothing in this stub, whereas Firebase's builder throws when no application
         * ID is set.
         */
        fun build() = FirebaseOptions(values.toMap())
    }
}

class FirebaseApp private constructor(val context: Context, val options: FirebaseOptions) {

    companion object {
        private val apps = mutableMapOf<String, FirebaseApp>()

        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            synchronized(apps) {
                check(name !in apps) { "FirebaseApp $name already exists" }
                FirebaseApp(context, options).also { apps[name] = it }
            }

        fun getInstance(name: String): FirebaseApp =
            synchronized(apps) { apps[name] ?: throw IllegalStateException("FirebaseApp $name doesn't exist") }
    }
}
