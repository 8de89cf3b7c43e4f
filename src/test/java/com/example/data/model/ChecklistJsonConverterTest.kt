/*
 * Checks that items whose text holds quotes and commas survive toJson followed by parseJson, and
 * that an empty or malformed string parses to an empty list.
 */
package com.example.data.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChecklistJsonConverterTest {
    @Test
    fun itemsSurviveTheRoundTripAndBadJsonGivesNone() {
        val items = listOf(ChecklistItem("1", "Milk \"2%\"", true), ChecklistItem("2", "Eggs, 6", false))
        assertEquals(items, ChecklistJsonConverter.parseJson(ChecklistJsonConverter.toJson(items)))
        assertEquals(emptyList<ChecklistItem>(), ChecklistJsonConverter.parseJson(""))
        assertEquals(emptyList<ChecklistItem>(), ChecklistJsonConverter.parseJson("{not json"))
    }
}
