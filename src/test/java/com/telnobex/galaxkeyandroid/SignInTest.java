package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class SignInTest extends JobTestBase {
    @Test
    public void signInOpensTheDashboard() throws Exception {
        Intent next = signIn(account("signin"), PASSWORD);
        assertEquals(ActivityTelnobexDashboard.class.getName(), next.getComponent().getClassName());
    }
}
