/*
 * Smoke-tests a started platform: a scanned REST service returns JSON for the admin token,
 * /rest/base/users/context returns the signed-in admin without a password field, and logging in
 * with a wrong password yields no identitytoken.
 */
package cn.dornetec.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class StartAndLoginTest extends PlatformTestBase {

	@Test
	void scannedServiceAnswersJson() throws Exception {
		HttpResponse<String> r = call("GET", "/rest/core/tags/list/all?appId=*", null, adminToken());
		assertEquals(200, r.statusCode(), r.body());
		// Either a JSON array or a JSON object is accepted, since only the answer's form is
		// checked here.
		assertTrue(r.body().trim().startsWith("[") || r.body().trim().startsWith("{"), r.body());
	}

	@Test
	void signedInUserIsTheContextUser() throws Exception {
		assertNotNull(adminToken());
		HttpResponse<String> r = call("GET", "/rest/base/users/context", null, adminToken());
		Document user = Document.parse(r.body());
		assertEquals("admin", user.getString("userId"), r.body());
		assertTrue(!user.containsKey("password"), r.body());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		HttpResponse<String> r = call("POST", "/rest/base/login", "userId=admin&password=wrong", null);
		assertTrue(Document.parse(r.body()).getString("identitytoken") == null, r.body());
	}
}
