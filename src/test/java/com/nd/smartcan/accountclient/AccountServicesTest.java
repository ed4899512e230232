/*
 * Tests the account client's services against an AccountServer started through
 * UCManagerLoginTest.start before each test, with the UCManager singleton under test. Users are
 * added at the server with the salted MD5 the client computes, then logged in. Several tests stop
 * the server partway, so later answers can only come from the client's cache or offline copy. The
 * avatar test also runs a ContentServer in a temporary folder and points CSBaseUrl at it. tearDown
 * restores the DAO factory's switches, clears the login and stops the server, so singleton state
 * does not leak between tests.
 */
package com.nd.smartcan.accountclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nd.smartcan.accountclient.core.AccountException;
import com.nd.smartcan.accountclient.core.Code;
import com.nd.smartcan.accountclient.core.OrgNode;
import com.nd.smartcan.accountclient.core.Organization;
import com.nd.smartcan.accountclient.core.SMSOpType;
import com.nd.smartcan.accountclient.core.User;
import com.nd.smartcan.accountclient.dao.UCDaoFactory;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.accountserver.AccountServer;
import stubs.contentservice.ContentServer;

/** Registration and passwords, the current user's info and edits, users, organisations, avatars, environments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountServicesTest {

    /**
     * Holds the content server's files and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AccountServer server;
    private UCManager uc;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so users, codes and roles start empty.
        server = UCManagerLoginTest.start(3600);
        uc = UCManager.getInstance();
    }

    @After
    public void tearDown() {
        // Restores the singleton factory to non-local, synchronised mode so no test inherits a
        // switch set by another.
        UCDaoFactory.getInstance().withLocal(false).withSynchronized(true);
        uc.clearLogin();
        UCManagerLoginTest.stop(server);
    }

    private long addUser(String name, String password) {
        // The server stores the hash the client computes from the plain password, so a login with
        // that password matches; the name is also the third argument.
        return server.addUser(name, UCUtil.encryptMD5WithSalt(password), name);
    }

    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            // Any item that is not a User is cast to OrgNode, so lists must hold only these two
            // types.
            names.add(item instanceof User ? ((User) item).getUserName() : ((OrgNode) item).getNodeName());
        }
        return names;
    }

    /** A phone registers with its SMS code (a wrong code is refused), and resets its password the same way. */
    @Test
    public void registerWithSmsCodeAndResetPassword() throws Exception {
        String mobile = "13800000001";
        assertTrue(uc.sendSMSCodeToUser(mobile, SMSOpType.REGISTER));
        try {
            // "wrong" is not the code just sent, so registration must fail with SMS_INVALID.
            uc.registeUser(mobile, "first", "wrong");
            fail("registered with a wrong code");
        } catch (AccountException e) {
            assertEquals(Code.SMS_INVALID, e.getCode());
        }
        // A fresh code is sent, and server.smsCode reads the one for that phone.
        uc.sendSMSCodeToUser(mobile, SMSOpType.REGISTER);
        User user = uc.registeUser(mobile, "first", server.smsCode(mobile));
        assertEquals(mobile, user.getUserName());
        // A null exception means the login succeeded.
        assertNull(uc.login(mobile, "first", (String) null).getException());

        uc.sendSMSCodeToUser(mobile, SMSOpType.RESET_PASSWORD);
        assertTrue(uc.resetPassword(mobile, "second", server.smsCode(mobile)));
        // After the reset the old password is refused, and the new one logs in to the same uid.
        assertEquals(Code.PASSWORD_NOT_CORRECT, uc.login(mobile, "first", (String) null).getException().getCode());
        assertEquals(user.getUid(), uc.login(mobile, "second", (String) null).getUid());
    }

    /** The current user's roles of a realm; name, nickname, realm info, phone and password edited at the server. */
    @Test
    public void currentUserRolesAndEdits() throws Exception {
        long uid = addUser("student1", "secret");
        server.addRole(uid, "edu", "pupil");
        server.addRole(uid, "library", "reader");
        CurrentUser user = UCManagerLoginTest.login("student1", "secret");
        // Only roles of realm "edu" come back: one, although the user has two.
        assertEquals("pupil", user.getRoles("edu").get(0).getRoleName());
        assertEquals(1, user.getRoles("edu").size());

        // Quotes and backslashes must survive the round trip to the server unchanged.
        user.updateUserName("student \"1b\"");
        user.updateUserNickName("Amy \\ A");
        assertTrue(user.updateUserExInfo("edu", Map.of("grade", "3 \"b\"")));
        assertEquals("student \"1b\"", user.getUser().getUserName());
        assertEquals("Amy \\ A", user.getUser().getNickName());
        // Realm info is keyed "realm.key", here "edu.grade".
        assertEquals("3 \"b\"", user.getUser().getRealmExInfo().get("edu.grade"));

        // The new phone gets an UPDATE_MOBILE code first; then both it and the edited name log in
        // with the new password.
        uc.sendSMSCodeToUser("13900000002", SMSOpType.UPDATE_MOBILE);
        user.updateMobile("13900000002", server.smsCode("13900000002"));
        assertTrue(user.updatePassword("secret", "secret2"));
        assertEquals(uid, uc.login("13900000002", "secret2", (String) null).getUid());
        assertEquals(uid, uc.login("student \"1b\"", "secret2", (String) null).getUid());
    }

    /** Users by id, by key a page at a time and by a list of ids; a user once fetched comes from the cache. */
    @Test
    public void userQueriesGoThroughTheCache() throws Exception {
        long[] uids = new long[5];
        // Users stu1 to stu5, in that order.
        for (int i = 0; i < uids.length; i++) {
            uids[i] = addUser("stu" + (i + 1), "secret");
        }
        UCManagerLoginTest.login("stu1", "secret");

        assertEquals("stu3", uc.getUserById(uids[2], null).getUserName());
        // The arguments (2, 2) pick stu3 and stu4 out of the five matches.
        assertEquals(List.of("stu3", "stu4"), names(uc.searchUser("stu", 2, 2)));
        assertEquals(List.of("stu1", "stu5"), names(User.getUserInfo(new long[] {uids[0], uids[4]}, "")));

        // With the server down, these lookups can only be answered from what the calls above
        // cached.
        server.stop();
        assertEquals("stu3", uc.getUserById(uids[2], null).getUserName());
        assertEquals("stu3", User.getUserInfoFromCache(uids[2]).getUserName());
    }

    /** An organisation's nodes, users and counts from the server, then the same from its offline copy. */
    @Test
    public void organisationQueriesAndOfflineSync() throws Exception {
        // Tree: school, with grade1 (holding class1) and grade2 under node 0; the teacher is at
        // node 0 and three pupils are in class1.
        long org = server.addOrg("school");
        long grade = server.addNode(org, 0, "grade1");
        long klass = server.addNode(org, grade, "class1");
        server.addNode(org, 0, "grade2");
        server.placeUser(addUser("teacher", "secret"), org, 0, "Tom");
        server.placeUser(addUser("amy", "secret"), org, klass, "Amy");
        server.placeUser(addUser("bob", "secret"), org, klass, "Bob");
        server.placeUser(addUser("cat", "secret"), org, klass, "Cat");
        Organization school = UCManagerLoginTest.login("teacher", "secret").getUserInfo(true).getOrganization();

        assertEquals("school", school.getOrgName());
        assertEquals(List.of("grade1", "grade2"), names(school.getSubOrgNodes(0, 10)));
        // Three nodes in all (grade1, class1, grade2) and four users (the teacher and three
        // pupils).
        assertEquals(3, school.getSubNodeAmount());
        assertEquals(4, school.getUserAmount());
        OrgNode classNode = school.getSubOrgNodes(0, 10).get(0).getSubOrgNodes(0, 10).get(0);
        assertEquals("grade1", classNode.getParentNode().getNodeName());
        // getUsers(1, 1) gives bob, the second of amy, bob and cat.
        assertEquals(List.of("bob"), names(classNode.getUsers(1, 1)));
        assertEquals(3, classNode.getUserAmountForDao());
        // "Ca" matches only Cat.
        assertEquals(List.of("cat"), names(school.searchUsers("Ca", 0, 10)));

        // The offline copy is taken while the server is still up.
        school.setLocal(true);
        school.triggerSynchronize();
        assertTrue(school.hadSynchronize());
        server.stop();
        // The copy lists grade2 before grade1, unlike the server, while the counts stay the same.
        assertEquals(List.of("grade2", "grade1"), names(school.getSubOrgNodes(0, 10)));
        assertEquals(3, school.getSubNodeAmount());
        assertEquals(4, school.getUserAmount());
        assertEquals(3, classNode.getUserAmountForDao());
        assertEquals(3, classNode.getUsers(0, 10).size());
    }

    /**
     * An avatar uploaded through the session that the content service issues for the signed-in user is served
     * back byte for byte at the user's avatar URL.
     */
    @Test
    public void avatarUploadsAndIsServedAtItsUrl() throws Exception {
        ContentServer contentService = new ContentServer(tmp.newFolder("cs"), 0);
        // Links the client to the content server and the content server to the account server.
        UCManagerLoginTest.standInAt("CSBaseUrl", contentService.baseUrl());
        contentService.setAccountServer((String) GlobalHttpConfig.getArgument("UCBaseUrl"));
        try {
            long uid = addUser("student1", "secret");
            User user = UCManagerLoginTest.login("student1", "secret").getUser();
            // Bytes 0 to 255, so any change or truncation shows.
            byte[] picture = new byte[256];
            for (int i = 0; i < picture.length; i++) {
                picture[i] = (byte) i;
            }
            user.setAvatar("me.jpg", picture);

            String url = uc.getAvatarWithUid(uid, null, 0);
            // The uid is both the folder and the file name, with .jpg, though the upload was named
            // me.jpg.
            String folder = "static/preproduction_content_cscommon/avatar/" + uid + "/";
            assertEquals(contentService.baseUrl() + folder + uid + ".jpg", url);
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(picture, in.readAllBytes());
            }
            // getAvatar("80", 0) appends ?size=80 to the same URL.
            assertEquals(url + "?size=80", user.getAvatar("80", 0));
        } finally {
            contentService.stop();
        }
    }

    /** Switching the environment binds its servers; the product's avatars come from the CDN. */
    @Test
    public void environmentSwitchBindsItsServers() {
        uc.setEnv(UCEnv.QA);
        assertEquals(UCEnv.QA, uc.getEnv());
        // QA binds its own account server URL in the global config.
        assertEquals("http://uc-center.qa.example/v0.93/", GlobalHttpConfig.getArgument("UCBaseUrl"));
        uc.setEnv(UCEnv.Product);
        assertEquals(UCEnv.Product, uc.getEnv());
        // For uid 7 and size 80, the uid again names both the folder and the file.
        assertEquals("http://cdncs.example/v0.1/static/cscommon/avatar/7/7.jpg?size=80", uc.getAvatarWithUid(7, null, 80));
    }
}
