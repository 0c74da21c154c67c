/* Served in place of the site's page helper script (see AppPrefs.getAssetMap); the pages need nothing from it. */
