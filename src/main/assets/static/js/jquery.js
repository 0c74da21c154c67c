/* Served in place of the site's script library (see AppPrefs.getAssetMap); the pages need nothing from it. */
