package com.ixsaria.apscout

/** Release metadata: version, APK reference, its SHA-256 and release notes. */
class UpdateInfo(val version: String, val apk: String, val sha256: String, val notes: String)
