/*
 * Checks two model rules under Robolectric with a plain Application. The homework picker's class
 * and receiver DTOs must carry their selection state through a Parcel that is written and then
 * read back. LikeUser equality must ignore the role, so removing a LikeUser with a null role also
 * removes the one whose role is teacher.
 */
package cn.teldebex.xiaoxin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassReceiverDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassesDTO;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Rules of the app's own models that callers rely on: picker state carried through a Parcel, and
 * like-user matching.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelRulesTest {
	private final Gson gson = new Gson();

	@Test
	public void receiverPickerStateSurvivesParcel() {
		// Count and the all-children flag are set after parsing, so it is the Parcel round trip,
		// not Gson, that must bring them back.
		HWClassesDTO clazz = gson.fromJson("{\"id\":\"c1\",\"name\":\"Class 1\"}", HWClassesDTO.class);
		clazz.setCount(12);
		clazz.setChildAll(true);
		HWClassReceiverDTO receiver = gson.fromJson("{\"uid\":\"u9\",\"name\":\"Wang\"}", HWClassReceiverDTO.class);
		receiver.setClassId("c1");
		receiver.setSelected(true);

		HWClassesDTO clazzBack = HWClassesDTO.CREATOR.createFromParcel(marshal(clazz));
		HWClassReceiverDTO receiverBack = HWClassReceiverDTO.CREATOR.createFromParcel(marshal(receiver));

		assertEquals("c1", clazzBack.getId());
		assertEquals(12, clazzBack.getCount());
		assertTrue(clazzBack.isChildAll());
		// Checks the DTO's own equals first, then the two fields set by hand.
		assertEquals(receiver, receiverBack);
		assertEquals("c1", receiverBack.getClassId());
		assertTrue(receiverBack.isSelected());
	}

	@Test
	public void likeUserIsRemovedWhateverItsRole() {
		List<LikeUser> users = new ArrayList<LikeUser>();
		users.add(new LikeUser("5", "Ann", "teacher"));
		users.add(new LikeUser("6", "Bob", null));

		users.remove(new LikeUser("5", "Ann", null));

		assertEquals(1, users.size());
		assertEquals("Bob", users.get(0).getName());
	}

	/**
	 * Writes the object into a new Parcel and rewinds it to position 0. A CREATOR reads from the
	 * current position, so without the rewind it would start past the written data.
	 */
	private static Parcel marshal(android.os.Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return parcel;
	}
}
