package no.dravivio.common.prefs;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import no.dravivio.common.Globals;

/**
 * Makes <code>Preferences.userRoot()</code> and <code>systemRoot()</code> use {@link UserPreferences}, kept in the
 * home directory, when started with
 * <code>-Djava.util.prefs.PreferencesFactory=no.dravivio.common.prefs.UserPreferencesFactory</code>.
 */
public class UserPreferencesFactory implements PreferencesFactory {

    private static final Preferences root = new UserPreferences(null, "", Globals.getHomeDir());

    @Override
    public Preferences userRoot() {
        return root;
    }

    @Override
    public Preferences systemRoot() {
        return root;
    }
}
