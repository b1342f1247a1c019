package com.ixrivan.dispatch

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import stubs.DispatchStub

class ApiTest {
    private val api = Api(DispatchStub.base)

    @Before fun seed() = DispatchStub.reset()

    @Test fun loginGoodAndWrongPassword() {
        assertEquals("张伟", api.login("zhang", "123456").getJSONObject("user").getString("display_name"))
        val e = assertThrows(IllegalStateException::class.java) { Api(DispatchStub.base).login("zhang", "654321") }
        assertEquals("账号或密码错误", e.message)
    }

    @Test fun callStatusThroughStartAnswerHangup() {
        api.login("zhang", "123456")
        val li = Api(DispatchStub.base).apply { login("li", "123456") }
        val id = api.call("李娜", "video").getInt("id")
        fun status() = li.snapshot().arr("calls").single { it.getInt("id") == id }.getString("status")
        assertEquals("ring", status())
        li.answer(id)
        assertEquals("talk", status())
        api.hangup(id)
        assertEquals("ended", status())
    }

    @Test fun uploadThenMediaGivesSameBytes() {
        api.login("li", "123456")
        val f = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val id = api.upload(f, "application/octet-stream").getInt("id")
        assertArrayEquals(f.readBytes(), api.media(id))
    }

    @Test fun normalizeApiBaseForms() {
        assertEquals("https://dispatch.local", normalizeApiBase("dispatch.local"))
        assertEquals("https://dispatch.local:8080", normalizeApiBase("http://dispatch.local:8080/api/"))
        assertEquals("https://localhost:8443", normalizeApiBase("Http://localhost:8443"))
        assertEquals("https://dispatch.local", normalizeApiBase("https://dispatch.local/api/index.php"))
    }
}
