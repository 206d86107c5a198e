/*
 * A single shared BackgroundRunner instance, reachable as BackgroundQueue.
 */
package queue

import app.worker.BackgroundRunner

object BackgroundQueue : BackgroundRunner()
