package com.elnovia;

import static com.elnovia.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11–13, 15 and 16: the licence check and the managers against stubs/VendorServer.java. */
class VendorServiceTest {
    /**
     * One client is shared by every request in the class.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    @TempDir
    static Path dir;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        startFx();
        // The same process serves every test; stub starts it only on the first call for this
        // version.
        base = stub("1.1.0");
        System.setProperty("vendor.service.url", base);
    }

    @AfterEach
    void closeAll() throws Exception {
        closeDialogs();
        // Tests change the property, and their order is not fixed, so each one starts from the
        // default server.
        System.setProperty("vendor.service.url", base);
    }

    private static <T> T await(CompletableFuture<T> f) throws Exception {
        return f.get(20, TimeUnit.SECONDS);
    }

    private static HttpResponse<String> http(HttpRequest request) throws Exception {
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void licenceDialogRefusesEveryCodeAndTheConversionNeverRuns() throws Exception {
        MainApp app = new MainApp();
        Object pane = pane(app, "ofd_to_other", dir.resolve("out"));
        fx(() -> items(pane).add(item(makeOfd(dir.resolve("locked.ofd"), "Locked"))));
        // With one row queued and no authorisation, starting the conversion opens the licence
        // dialog, found by its PasswordField.
        fx(() -> call(app, "startConversion", "ofd_to_other", pane));

        Stage dialog = dialog(r -> find(r, PasswordField.class, p -> true) != null);
        PasswordField code = find(dialog.getScene().getRoot(), PasswordField.class, p -> true);
        // A PasswordField is also a TextField, so it is excluded to reach the plain field that
        // shows the code.
        TextField shown = find(dialog.getScene().getRoot(), TextField.class, t -> !(t instanceof PasswordField));
        Button verify = find(dialog.getScene().getRoot(), Button.class, b -> b.getText() != null && b.getText().equals(I18n.t("auth.verify", "验证授权")));
        // The error label is the one with that text fill colour.
        Label error = find(dialog.getScene().getRoot(), Label.class, l -> l.getTextFill().toString().equals("0xff4d4fff"));

        // A code of blanks counts as empty: the placeholder message appears and the button is
        // never disabled for a request.
        fx(() -> { code.setText("   "); verify.fire(); return null; });
        assertEquals(I18n.t("auth.input.placeholder", "请输入授权码"), error.getText());
        assertFalse(verify.isDisable(), "an empty code never reaches the server");

        // The button whose graphic is an SVGPath toggles the visible field, which then holds the
        // same code.
        fx(() -> { code.setText("ANY-CODE-123"); find(dialog.getScene().getRoot(), Button.class, b -> b.getGraphic() instanceof javafx.scene.shape.SVGPath).fire(); return null; });
        assertTrue(shown.isVisible());
        assertEquals("ANY-CODE-123", shown.getText());
        fx(() -> { verify.fire(); return null; });
        // The refusal arrives from the server later, so the label is polled until it changes.
        waitFor("the refusal", () -> "授权码无效或已过期，请重新输入".equals(error.getText()));
        assertFalse(((AuthManager) get(app, "authManager")).isLocallyAuthorized());

        fx(() -> {
            // The scene's key handler is called directly with Escape, with no real key press
            // involved.
            dialog.getScene().getOnKeyPressed().handle(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
            return null;
        });
        assertFalse(dialog.isShowing());
        // Closing the dialog leaves the conversion unstarted, the row still pending and no code
        // stored for the next AuthManager.
        assertFalse((boolean) get(pane, "isRunning"));
        assertEquals("待处理", ((javafx.beans.property.StringProperty) get(items(pane).get(0), "status")).get());
        assertEquals("", new AuthManager().getSavedAuthCode());
    }

    @Test
    void licenceServerSaysACodeIsNeededAndRefusesCodes() throws Exception {
        AuthManager auth = new AuthManager();
        // The server reports that a code is needed and gives an authUrl that answers 200.
        AuthManager.AuthCheckResult check = await(auth.checkNeedAuthCode());
        assertTrue(check.isNeed);
        assertEquals(200, http(HttpRequest.newBuilder(URI.create(check.authUrl)).build()).statusCode());
        // Every code is refused and the local flag stays false.
        assertFalse(await(auth.verifyAuthCode("0000-0000")));
        assertFalse(auth.isLocallyAuthorized());

        System.setProperty("vendor.service.url", "http://127.0.0.1:9");
        // With nothing reachable, verifying completes with false, while the check fails
        // exceptionally, so await throws.
        assertFalse(await(auth.verifyAuthCode("0000-0000")));
        assertThrows(Exception.class, () -> await(auth.checkNeedAuthCode()));
    }

    @Test
    void signInThroughTheLoginPageYieldsATokenAndUserInfo() throws Exception {
        LoginManager login = new LoginManager();
        // Clears any token persisted by earlier runs, so only this login can complete the future.
        login.logout();
        String nonce = login.generateEncodedNonce();
        // The login address comes from the server; polling for the nonce starts before the browser
        // steps below.
        String url = await(login.fetchWebLoginUrl());
        CompletableFuture<String> token = new CompletableFuture<>();
        login.startPolling(nonce, new LoginManager.PollingCallback() {
            @Override public void onSuccess(String t) { token.complete(t); }
            @Override public void onTimeout() { token.completeExceptionally(new AssertionError("timeout")); }
            @Override public void onCancel() { token.completeExceptionally(new AssertionError("cancel")); }
        });

        // What the browser does: open the page for the nonce and press its button.
        assertTrue(http(HttpRequest.newBuilder(URI.create(url + "?nonce=" + nonce)).build()).body().contains(nonce));
        // Posting the nonce as a form body marks it signed in, and the next poll delivers the
        // token to onSuccess.
        http(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("nonce=" + nonce)).build());
        assertEquals(await(token), login.getCurrentToken());

        // The token fetches user info whose avatar address the same server serves.
        LoginManager.UserInfo info = await(login.fetchUserInfo());
        assertNotNull(info.nickname);
        assertEquals(200, http(HttpRequest.newBuilder(URI.create(info.avatar)).build()).statusCode());
        assertEquals(login.getCurrentToken(), new LoginManager().getCurrentToken(), "the token is kept for the next start");

        // Logout clears the token both in memory and in storage, so a new LoginManager finds none.
        login.logout();
        assertNull(login.getCurrentToken());
        assertNull(new LoginManager().getCurrentToken());
    }

    @Test
    void aForeignTokenIsRefusedAndCancelStopsPolling() throws Exception {
        // A token the server never issued is written into the same Preferences node and key that a
        // new LoginManager reads at construction.
        Preferences.userNodeForPackage(LoginManager.class).put("token", "forged-token");
        LoginManager login = new LoginManager();
        // The server rejects it: no user info is returned and none is cached.
        assertNull(await(login.fetchUserInfo()));
        assertNull(login.getCurrentUserInfo());
        // Removes the forged token so later tests do not start with it.
        login.logout();

        CompletableFuture<String> ended = new CompletableFuture<>();
        login.startPolling(login.generateEncodedNonce(), new LoginManager.PollingCallback() {
            @Override public void onSuccess(String t) { ended.complete("success"); }
            @Override public void onTimeout() { ended.complete("timeout"); }
            @Override public void onCancel() { ended.complete("cancel"); }
        });
        // Stopping right after starting must end the polling through onCancel, not onSuccess or
        // onTimeout.
        login.stopPolling();
        assertEquals("cancel", await(ended));
    }

    @Test
    void adsForBothSidebarPositionsAndNoneElsewhere() throws Exception {
        AdManager ads = new AdManager();
        // Both sidebar positions give an ad whose image is served as PNG and whose target answers
        // 200; an unknown position gives null.
        for (String position : List.of("adv_position_04", "adv_position_05")) {
            AdManager.AdInfo ad = await(ads.fetchAd(position));
            HttpResponse<String> image = http(HttpRequest.newBuilder(URI.create(ad.advUrl)).build());
            assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
            assertEquals(200, http(HttpRequest.newBuilder(URI.create(ad.targetUrl)).build()).statusCode());
        }
        assertNull(await(ads.fetchAd("adv_position_99")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sidebarCarouselShowsBothAdsAndItsArrowsWrap() throws Exception {
        // The app starts with a real main window and preloads ads in the background until
        // preloadedAdInfos holds both.
        MainApp app = startApp();
        List<?> infos = (List<?>) get(app, "preloadedAdInfos");
        waitFor("two ads", () -> infos.size() == 2);
        fx(() -> call(app, "requestSwitchFunction", I18n.t("sidebar.image_to_ofd", "图片转OFD")));
        // The ad box is found by its style class; its dots HBox, one dot per ad, is stored in the
        // box's properties under "indicatorBox".
        javafx.scene.layout.StackPane box = find((javafx.scene.Parent) get(app, "sidebar"), javafx.scene.layout.StackPane.class,
                s -> s.getStyleClass().contains("sidebar-ad-container"));
        javafx.scene.layout.HBox dots = (javafx.scene.layout.HBox) box.getProperties().get("indicatorBox");
        waitFor("the carousel with both ads", () -> fxSize(dots) == 2);
        Object carousel = get(app, "adCarouselTimeline");
        // After 2.5 s the timeline must still be the same object, so showing the same ads again
        // did not rebuild it.
        Thread.sleep(2500);
        assertSame(carousel, get(app, "adCarouselTimeline"), "ads already shown do not restart the carousel");
        Label placeholder = find(box, Label.class, l -> l.getStyleClass().contains("sidebar-ad-placeholder"));
        // One step back and one forward must wrap around two ads: if the step back lands on index
        // 1, the step forward gives (1 + 1) % 2 = 0.
        fx(() -> call(app, "navigateAd", box, placeholder, -1));
        int after = (int) get(app, "currentAdIndex");
        fx(() -> call(app, "navigateAd", box, placeholder, 1));
        assertEquals((after + 1) % 2, get(app, "currentAdIndex"));
        // Closes the main stage so later tests do not find it; the toolkit stays up because
        // implicit exit is off.
        fx(() -> { ((Stage) ((javafx.scene.Parent) get(app, "root")).getScene().getWindow()).close(); return null; });

        // An ad that arrives after five seconds still starts the carousel.
        MainApp late = new MainApp();
        // This second app is never started; only its ad box is built.
        javafx.scene.layout.StackPane lateBox = fx(() -> (javafx.scene.layout.StackPane) call(late, "createSidebarAdBox"));
        // Waits past five seconds before any ad exists, so the ad below arrives late.
        Thread.sleep(5500);
        AdManager.AdInfo ad = new AdManager.AdInfo();
        ad.advUrl = base + "/late.png";
        // The lock of preloadedAdInfos is held while both lists grow, so code that locks the same
        // list sees them change together.
        synchronized (get(late, "preloadedAdInfos")) {
            ((List<Object>) get(late, "preloadedAdInfos")).add(ad);
            ((List<Object>) get(late, "preloadedAdImages")).add(new javafx.scene.image.WritableImage(15, 22));
        }
        waitFor("the late carousel", () -> fxSize((javafx.scene.layout.HBox) lateBox.getProperties().get("indicatorBox")) == 1);
    }

    private static int fxSize(javafx.scene.layout.HBox box) {
        // The child count is read on the FX thread; unchecked lets the call sit inside a
        // BooleanSupplier.
        return (int) unchecked(() -> fx(() -> box.getChildren().size()));
    }

    @Test
    void customServiceAndFeedbackAddressesComeFromTheServer() throws Exception {
        String custom = await(new CustomLinkManager().fetchCustomUrl());
        String feedback = await(new FeedbackManager().fetchFeedbackUrl());
        // Both addresses come from the same server and differ from each other.
        assertTrue(custom.startsWith(base) && feedback.startsWith(base) && !custom.equals(feedback));
        System.setProperty("vendor.service.url", "http://127.0.0.1:9");
        // With no server, fetchCustomUrl completes with null instead of failing.
        assertNull(await(new CustomLinkManager().fetchCustomUrl()));
    }

    @Test
    void updateCheckOffersANewerVersionSaysUpToDateOrUnreachable() throws Exception {
        // Against the "1.1.0" server the check must show a new-version alert naming v1.1.0; alert
        // waits up to 60 s for it to appear.
        await(UpdateManager.checkUpdate(false));
        assertTrue(alert("发现新版本").contains("v1.1.0"));
        closeDialogs();

        // A server reporting "1.0.0" must give the up-to-date alert.
        System.setProperty("vendor.service.url", stub("1.0.0"));
        await(UpdateManager.checkUpdate(true));
        alert("当前已是最新版本");
        closeDialogs();

        System.setProperty("vendor.service.url", "http://127.0.0.1:9");
        // An unreachable server must still complete the future and show the cannot-connect alert.
        await(UpdateManager.checkUpdate(true));
        alert("无法连接更新服务器");
    }
}
