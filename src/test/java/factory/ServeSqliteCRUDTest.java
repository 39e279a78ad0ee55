package factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServeSqliteCRUDTest {

	private static UserClass user(String id, String account) {
		UserClass u = new UserClass();
		u.setUserId(id);
		u.setUserAccount(account);
		u.setNickName("无名氏");
		u.setAge(30);
		u.setSex(1);
		return u;
	}

	@Test
	public void storesReplacesAndRemovesTheLoggedInUser() {
		serveSqliteCRUD crud = new serveSqliteCRUD(RuntimeEnvironment.getApplication());
		assertNull("no user before login", crud.query().getUserId());

		crud.insert(user("7", "13800000001"));
		UserClass stored = crud.query();
		assertEquals("7", stored.getUserId());
		assertEquals("13800000001", stored.getUserAccount());
		assertEquals(30, stored.getAge());

		// a new login deletes the same user's row, then stores the new record
		crud.delete("7");
		crud.insert(user("7", "13800000002"));
		assertEquals("13800000002", crud.query().getUserAccount());

		// updaterz changes the real-name fields of that user only
		UserClass auth = user("7", null);
		auth.setRealName("张三");
		auth.setAge(41);
		assertTrue(crud.updaterz(auth, "7"));
		assertFalse(crud.updaterz(auth, "8"));
		assertEquals("张三", crud.query().getRealName());
		assertEquals(41, crud.query().getAge());

		// update changes the account, nickname and head image of that user only
		UserClass edited = user("7", "13800000003");
		edited.setHeadImage("h.jpg");
		assertTrue(crud.update(edited));
		assertFalse(crud.update(user("8", "13800000004")));
		assertEquals("13800000003", crud.query().getUserAccount());
		assertEquals("h.jpg", crud.query().getHeadImage());

		// logging out removes it
		assertTrue(crud.delete("7"));
		assertFalse(crud.delete("7"));
		assertNull(crud.query().getUserId());
	}

	@Test
	public void withTwoRowsTheOldestIsTheOneRead() {
		serveSqliteCRUD crud = new serveSqliteCRUD(RuntimeEnvironment.getApplication());
		crud.insert(user("1", "13800000001"));
		crud.insert(user("2", "13800000002"));
		assertEquals("1", crud.query().getUserId());
	}
}
