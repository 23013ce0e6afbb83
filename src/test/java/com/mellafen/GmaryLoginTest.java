/*
 * Drives the plugin end to end through the stub server: before each test a new Server prints into
 * a byte buffer and loads the plugin into a temporary folder, and the tests feed it console lines
 * such as join, chat, move and quit. Assertions read the printed lines and the YAML files under
 * plugins/GmaryLogin. Time passes only in the ticks a test asks for, so reminders and the kick are
 * checked against exact tick totals.
 */
package com.mellafen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.configuration.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class GmaryLoginTest {
    /**
     * Everything the server prints lands here; run clears it after each call.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;
    @TempDir
    File dir;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        server = new Server(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader(), dir);
    }

    // Runs console lines, then ticks; returns what was printed since the last run.
    private String run(int ticks, String... lines) {
        for (String line : lines) server.console(line);
        for (int i = 0; i < ticks; i++) server.tick();
        String out = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return out;
    }

    private File file(String name) {
        return new File(dir, "plugins/GmaryLogin/" + name);
    }

    /**
     * Edits config.yml on disk only; the callers follow with gmarylogin reload so the plugin reads
     * it again.
     */
    private void configure(String path, String value) throws IOException {
        FileConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        config.set(path, value);
        config.save(file("config.yml"));
    }

    private String aliKey() {
        return "users." + server.getPlayer("Ali").getUniqueId();
    }

    @Test
    void enableWritesDefaultFilesAndAnnounces() {
        assertTrue(file("config.yml").isFile() && file("users.yml").isFile());
        assertTrue(run(0).contains("[GmaryLogin] GmaryLogin aktif!"));
    }

    @Test
    void joinLocksDownRemindsEveryFiveSecondsAndKicks() {
        // The join and tick 1 bring the first title; ticks 2 to 100 print nothing, and tick 101
        // brings the next, a five-second period at 20 ticks a second; the kick lands on tick 1200,
        // one minute in, and not before.
        String joined = run(1, "join Ali");
        assertTrue(joined.contains("Ali effect given: BLINDNESS") && joined.contains("Ali effect given: SLOW"));
        assertTrue(joined.contains("Ali title: §bGmaryLogin / §7/kayit"));
        assertTrue(joined.contains("§eKayıt için"));
        assertEquals("", run(99));
        assertTrue(run(1).contains("Ali title:"));
        assertFalse(run(1098).contains("kicked"));
        assertTrue(run(1).contains("Ali kicked: §8[§bGmaryLogin§8] §7§cZamanında"));
    }

    @Test
    void emptyReminderFallsBackToBuiltInText() throws IOException {
        // An empty reminder in the config must not produce an empty message; the built-in text is
        // sent instead.
        configure("messages.reminder_register", "");
        assertTrue(run(1, "gmarylogin reload", "join Ali").contains("§7Lütfen kayıt olun"));
    }

    @Test
    void loginStopsTitlesRemindersAndKick() {
        run(1, "join Ali");
        run(0, "chat Ali /kayit gizli gizli", "chat Ali /gir gizli");
        assertEquals("", run(1300));
    }

    @Test
    void registerStoresSaltedHashOnly() {
        assertTrue(run(0, "join Ali", "chat Ali /kayit gizli gizli").contains("§aKayıt başarılı!"));
        String stored = YamlConfiguration.loadConfiguration(file("users.yml")).getString(aliKey());
        assertTrue(stored.startsWith("pbkdf2$65536$") && !stored.contains("gizli"));
    }

    @Test
    void registerRefusals() {
        assertFalse(run(0, "kayit gizli gizli").contains("message"));
        assertTrue(run(0, "join Ali", "chat Ali /kayit gizli").contains("Ali message: §cDoğru kullanım: /kayit"));
        assertTrue(run(0, "chat Ali /kayit a b").contains("§cŞifreler eşleşmiyor!"));
        assertTrue(run(0, "chat Ali /kayit a a", "chat Ali /kayit b b").contains("§cZaten kayıtlısınız!"));
    }

    @Test
    void loginLiftsEffectsAndSendsToLobby() {
        String out = run(0, "join Ali", "chat Ali /kayit gizli gizli", "chat Ali /gir gizli");
        assertTrue(out.contains("Ali effect taken: BLINDNESS") && out.contains("Ali effect taken: SLOW"));
        // The lobby transfer is a console command the plugin does not declare, so the stub server
        // prints it as a CONSOLE command line.
        assertTrue(out.contains("§aGiriş başarılı") && out.contains("CONSOLE command: server Ali lobby"));
    }

    @Test
    void loginRefusalsAndOlderPlainTextPassword() {
        assertTrue(run(0, "join Ali", "chat Ali /gir gizli").contains("§cKayıtlı değilsiniz!"));
        run(0, "chat Ali /kayit gizli gizli");
        assertTrue(run(0, "chat Ali /gir").contains("Ali message: §cDoğru kullanım: /gir"));
        assertTrue(run(0, "chat Ali /gir yanlis").contains("§cŞifre yanlış!"));
        FileConfiguration users = GmaryLogin.getInstance().getUsersConfig();
        // Edited in memory only: a value with the pbkdf2 prefix but unusable parts must be
        // refused.
        users.set(aliKey(), "pbkdf2$x$y$z");
        assertTrue(run(0, "chat Ali /gir x").contains("§cŞifre yanlış!"));
        // A plain-text entry is accepted once and then replaced by a hash, both in memory and in
        // users.yml.
        users.set(aliKey(), "eski");
        assertTrue(run(0, "chat Ali /gir eski").contains("§aGiriş başarılı"));
        String stored = users.getString(aliKey());
        assertTrue(stored.startsWith("pbkdf2$"));
        assertEquals(stored, YamlConfiguration.loadConfiguration(file("users.yml")).getString(aliKey()));
    }

    @Test
    void guardsHoldUntilLogin() {
        run(0, "join Ali");
        String refused = "Ali message: §8[§bGmaryLogin§8] §7§cÖnce giriş yapmalısınız!\n";
        assertEquals(refused + refused, run(0, "chat Ali merhaba", "chat Ali /giris"));
        // The move to 3 64 0 is undone, leaving Ali at 0.5 64.0 0.5, while the move to 0.9 64 0.2,
        // inside the same block, goes through.
        assertEquals("Ali at 0.5 64.0 0.5\nAli at 0.9 64.0 0.2\n", run(0, "move Ali 3 64 0", "move Ali 0.9 64 0.2"));
        run(0, "chat Ali /kayit gizli gizli", "chat Ali /gir gizli");
        assertEquals("<Ali> merhaba\nAli command: giris\nAli at 5.0 64.0 5.0\n",
                run(0, "chat Ali merhaba", "chat Ali /giris", "move Ali 5 64 5"));
        assertTrue(run(0, "chat Ali /gir gizli").contains("§7Zaten giriş yaptınız!"));
    }

    @Test
    void quitForgetsLoginAndStopsReminders() {
        run(0, "join Ali", "chat Ali /kayit gizli gizli", "chat Ali /gir gizli", "quit Ali");
        assertTrue(run(1, "join Ali").contains("Ali effect given: BLINDNESS"));
        // Stub titles print even for a player who left, so silence over 200 ticks, two reminder
        // periods, shows that the reminders stopped.
        assertEquals("Ali left\n", run(200, "quit Ali"));
    }

    @Test
    void reloadReadsConfigAgainForOperatorsOnly() throws IOException {
        configure("prefix", "&6[Yeni] ");
        // The &6 saved in the prefix comes back as §6 in the reply, so reload reads config.yml
        // again and translates colour codes.
        assertTrue(run(0, "gmarylogin reload").endsWith("CONSOLE message: §6[Yeni] §aGmaryLogin başarıyla yenilendi!\n"));
        assertTrue(run(0, "gmarylogin foo").contains("§cKullanım: /gmarylogin reload"));
        run(0, "join Ali", "chat Ali /kayit gizli gizli", "chat Ali /gir gizli");
        // Stub players never hold a permission, so even a logged-in player is refused.
        assertTrue(run(0, "chat Ali /gmarylogin reload").contains("§cBu komutu kullanmak"));
    }

    @Test
    void stopSavesUsersForTheNextStart() throws ReflectiveOperationException {
        run(0, "join Ali", "chat Ali /kayit gizli gizli", "quit Ali");
        // With users.yml deleted, only the save made on stop can restore Ali's entry for the new
        // start.
        assertTrue(file("users.yml").delete());
        server.stop();
        start();
        assertTrue(run(0, "join Ali", "chat Ali /gir gizli").contains("§aGiriş başarılı"));
    }
}
