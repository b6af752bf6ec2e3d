/*
 * Serves a folder of MIDI files over HTTP and makes that server the emulator's HTTP proxy, then
 * drives the site screen: download by browsing its folders, open by URL, upload, and the refusals.
 * Each helper enters through main menu item 4 and gives a command on the site screen. Each action
 * that loads a song waits through Phone.loaded for a form other than the one before it. Phone's
 * boot and controller are static, so the tests share one running app and can see songs left by
 * earlier tests.
 */
package com.dradanor;

import java.io.File;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dradanor.site.SongSite;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The site menu against the song site stand-in, reached as the emulator's HTTP proxy. */
public class SiteTest {
    static final File SITE = new File(System.getProperty("user.home"), "site");
    static HttpServer site;

    @BeforeClass
    public static void startSiteAndPhone() throws Exception {
        MidiFileTest.writeSample(new File(SITE, "rock/tune.mid"));
        // The same sample is also written without an extension, for the open-URL case whose name
        // has none.
        MidiFileTest.writeSample(new File(SITE, "rock/tune"));
        site = SongSite.start(SITE, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With the proxy set, a URL naming any host, as in openUrl, reaches this local server.
        System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
        Phone.boot();
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    static void siteMenu(String command) throws Exception {
        Phone.mainMenu(4);
        // The wait is needed because command looks only at the screen that is current when it
        // runs.
        Phone.waitFor(() -> Phone.current() instanceof MainMenu);
        Phone.command(command);
    }

    static SongEditorForm download(String folder, String name) throws Exception {
        SongEditorForm old = Phone.controller.compositionForm;
        siteMenu("Download");
        Phone.browse("/", folder);
        Phone.browse("/" + folder + "/", name);
        return Phone.loaded(old);
    }

    @Test
    public void downloadOpensASongOfTheSite() throws Exception {
        SongEditorForm form = download("rock", "tune.mid");
        // A downloaded song is named by its path on the site, not by a path on the phone.
        assertEquals("/rock/tune.mid", form.getSongName());
        assertEquals("Violin", form.instrumentChoice.getString(0));
        assertEquals("0:60:80:48 0:62:70:48", MidiFileTest.notes(form.song, 1));
    }

    @Test
    public void openUrlOpensASong() throws Exception {
        assertEquals("0:64:90:96", MidiFileTest.notes(openUrl("http://www.music-files.example/midifiles/rock/tune.mid").song, 2));

        // A name without an extension, after a dot in the host, is offered whole for upload.
        openUrl("http://www.music-files.example/midifiles/rock/tune");
        siteMenu("Upload");
        assertEquals("tune", ((TextBox) Phone.screen(d -> d instanceof TextBox)).getString());
    }

    static SongEditorForm openUrl(String url) throws Exception {
        SongEditorForm old = Phone.controller.compositionForm;
        siteMenu("Open URL");
        ((TextBox) Phone.screen(d -> d instanceof TextBox)).setString(url);
        Phone.command("Открыть");
        return Phone.loaded(old);
    }

    static String upload(String name) throws Exception {
        siteMenu("Upload");
        ((TextBox) Phone.screen(d -> d instanceof TextBox)).setString(name);
        Phone.command("Сохранить");
        return Phone.alertText();
    }

    @Test
    public void uploadStoresTheSongWhereDownloadFindsIt() throws Exception {
        SongEditorForm form = download("rock", "tune.mid");
        Phone.addInstrument(form, 74);
        String reply = upload("mine");
        // The site stores the upload with an upper-case ".MID", and the reply's byte count must
        // match the stored file's length.
        File stored = new File(SITE, "upload/mine.MID");
        assertEquals("Uploaded mine.MID (" + stored.length() + " bytes)", reply);

        // The notes of all 16 channels are taken before the download replaces the form, then
        // compared channel by channel, so the upload must round trip every channel.
        String[] notes = new String[16];
        for (int ch = 0; ch < 16; ch++)
            notes[ch] = MidiFileTest.notes(form.song, ch);
        SongEditorForm back = download("upload", "mine.MID");
        // The flute added from list item 74 (program 73) comes back as the first instrument
        // listed.
        assertEquals("Flute", back.instrumentChoice.getString(0));
        for (int ch = 0; ch < 16; ch++)
            assertEquals(notes[ch], MidiFileTest.notes(back.song, ch));

        // The main menu saves on the phone again.
        Phone.saveAs("fromsite");
        assertTrue(new File(MainMenuTest.C, "fromsite.mid").isFile());
    }

    @Test
    public void uploadRefusesNoSongAndNamesWithASemicolon() throws Exception {
        // With no form, Upload has no song to send; this comes before any download in the test.
        Phone.controller.compositionForm = null;
        siteMenu("Upload");
        assertEquals("Nothing to save", Phone.alertText());

        download("rock", "tune.mid");
        // The semicolon is refused, and the error comes back as the alert's text.
        assertEquals("Ошибка:\nincorrect name", upload("a;b"));
    }
}
