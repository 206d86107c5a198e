package app.player

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.crypto.AesCipherDataSource
import io.paperdb.Paper
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the cached audio files and gives the player the matching decryption.
 *
 * Files are AES/CTR with a zero nonce and the counter starting at the file's first byte, which is
 * the layout ExoPlayer's AesCipherDataSource reads (and seeks in) for a data spec without a key.
 * The key is made once per install and kept in Paper.
 */
object EncryptingStreamFactory {

    /**
     * Made on first use and stored under "cacheKey". Files already written read back only with
     * this same key, so replacing or clearing it leaves them unreadable.
     */
    private val key: ByteArray by lazy {
        val book = Paper.book()
        book.read<ByteArray>("cacheKey") ?: ByteArray(16).also {
            SecureRandom().nextBytes(it)
            book.write("cacheKey", it)
        }
    }

    fun wrap(out: OutputStream): CipherOutputStream {
        // NoPadding: CTR output is exactly as long as the input, so each file offset matches the
        // plain audio offset the player seeks to.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        // Closing the returned stream also closes out.
        return CipherOutputStream(out, cipher)
    }

    /**
     * Data sources that read a file written through [wrap] back as plain audio.
     */
    fun decryptingFactory(): DataSource.Factory = DataSource.Factory { AesCipherDataSource(key, FileDataSource()) }
}
