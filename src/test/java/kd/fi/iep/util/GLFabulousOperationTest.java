/*
 * Checks GLFabulousOperation, which records likes given by the current user to another user on a
 * form. The current user cannot like himself and can like a given user only once per day. It also
 * ranks users by the likes they received on a form, or for all likers or only those the current
 * user gave, and counts one user's likes.
 */
package kd.fi.iep.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.stub.data.StubDb;

class GLFabulousOperationTest {

    private static final String FORM = "gl_intellexecschema";

    @BeforeEach
    void clean() {
        StubDb.reset();
    }

    /**
     * Sets the liker as the current user before each like. The last call leaves 100004 current,
     * which the isAll-false ranking relies on.
     */
    private static void like(long by, long target, String form) {
        RequestContext.get().setCurrUserId(by);
        GLFabulousOperation.createFabulous(target, form);
    }

    @Test
    void aUserLikesAnotherOnceADayButNeverHimself() {
        RequestContext.get().setCurrUserId(100001L);
        // Liking oneself is refused even before any like exists.
        assertFalse(GLFabulousOperation.isCanThumbUp(100001L, FORM));
        assertTrue(GLFabulousOperation.isCanThumbUp(100002L, FORM));

        GLFabulousOperation.createFabulous(100002L, FORM);

        // After one like, the same pair is refused for the rest of the day.
        assertFalse(GLFabulousOperation.isCanThumbUp(100002L, FORM));
        assertEquals(1, GLFabulousOperation.getFabulousOne(100002L, FORM, true, false));
    }

    @Test
    void rankingCountsTheLikesOfTheFormAndKeepsTheTopOnes() {
        like(100002L, 100001L, FORM);
        like(100003L, 100001L, FORM);
        like(100004L, 100001L, FORM);
        like(100001L, 100002L, FORM);
        like(100003L, 100002L, FORM);
        like(100001L, 100003L, FORM);
        like(100002L, 100003L, "gl_voucher");
        like(100004L, 100003L, "gl_voucher");

        // On FORM, 100001 has 3 likes, 100002 has 2 and 100003 has 1, because 100003's two
        // gl_voucher likes belong to another form. DESC with limit 2 keeps the top two.
        assertEquals(Map.of(100001L, 3, 100002L, 2), GLFabulousOperation.getFabulousTop(FORM, true, true, "DESC", 2));
        // ASC with limit 1 keeps the fewest: 100003 with 1.
        assertEquals(Map.of(100003L, 1), GLFabulousOperation.getFabulousTop(FORM, true, true, "ASC", 1));
        // With the first flag false, a null order and limit 0, all three ranked users come back.
        assertEquals(Map.of(100001L, 3, 100002L, 2, 100003L, 1), GLFabulousOperation.getFabulousTop(FORM, false, true, null, 0));
        // isAll false: only the current user's (100004) likes
        assertEquals(Map.of(100001L, 1), GLFabulousOperation.getFabulousTop(FORM, true, false, "DESC", 5));
        // A null form counts likes on every form: 100003 has 1 on FORM and 2 on gl_voucher, so 3.
        assertEquals(3, GLFabulousOperation.getFabulousOne(100003L, null, true, true));
    }
}
