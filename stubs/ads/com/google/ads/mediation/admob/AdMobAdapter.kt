// Stand-in for Google Mobile Ads' AdMob adapter class (see ../MobileAds.kt): it only names where extras go.
package com.google.ads.mediation.admob

class AdMobAdapter
