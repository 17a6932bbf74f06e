/*
 * Builds two items into one array with ContentsList and reads each back by index; asking for an
 * index past the last item must raise DTException 201.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltato.common.exception.DTException;
import com.soltato.smarttsaclient.util.ContentsList;

import org.junit.Test;

public class ContentsListTest {

	@Test
	public void itemsSurviveBuildAndAWrongIndexIsRefused() throws Exception {
		ContentsList list = new ContentsList();
		list.add("first".getBytes());
		list.add(new byte[300]);
		byte[] built = list.build();

		assertArrayEquals("first".getBytes(), ContentsList.extractItem(built, 0));
		assertArrayEquals(new byte[300], ContentsList.extractItem(built, 1));
		try {
			// Only indexes 0 and 1 were added, so 2 is one past the end.
			ContentsList.extractItem(built, 2);
			fail("no third item");
		} catch (DTException e) {
			assertEquals(201, e.getLastError());
		}
	}
}
