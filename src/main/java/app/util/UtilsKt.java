/*
 * Static helpers used across the app. The task helpers create tasks and block a background thread
 * until one finishes. Both waiting methods end in getTaskResult, which turns the finished task
 * into a value or an exception. The host and network helpers parse IPv6 literals through
 * parseIpv6, which canonicalizeHost also uses, normalize host names, parse media-type strings and
 * build a sha256/ public-key pin, with checkOffsetAndCount guarding byte ranges.
 * parseDoubleFromText pulls an amount out of free text and passes each candidate to
 * parseDoubleOrNull. The remaining helpers read active SIM subscriptions, open a preferences file,
 * and do small list, class, string and arithmetic conversions.
 */
package app.util;

import app.gateway.AirtimeReader;
import app.gateway.Sim;
import app.gateway.SubscriptionSlotComparator;

import common.Preconditions;

import core.CallableRunner;
import core.ListenerQueue;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchGroup;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import com.google.android.gms.tasks.Task;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.ByteString;

import tasks.CancellationListener;
import tasks.FailureListener;
import tasks.QueuedListener;
import tasks.TaskCompletionWaiter;
import tasks.TaskExecutor;
import tasks.TaskExecutors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.net.IDN;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UtilsKt {
    public static Context context;
    public static Boolean cachedFlag;
    // OkHttp's media-type grammar: a token, and a quoted parameter value.
    private static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    private static final String QUOTED = "\"([^\"]*)\"";
    private static final Pattern TYPE_SUBTYPE = Pattern.compile(TOKEN + "/" + TOKEN);
    private static final Pattern PARAMETER = Pattern.compile(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|" + QUOTED + "))?");

    /**
     * Compares byteCount bytes of a, starting at aOffset, with the bytes of b starting at bOffset,
     * and returns false at the first difference. Offsets are not range-checked here, so callers
     * must keep both regions inside their arrays or an ArrayIndexOutOfBoundsException follows. A
     * byteCount of zero or less returns true.
     */
    public static final boolean regionEquals(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks the calling background thread until the task completes, then returns through
     * getTaskResult. A failure therefore surfaces as ExecutionException and a cancellation as
     * CancellationException. A task that is already complete is read at once, without registering
     * anything.
     */
    public static Object awaitTask(Task task) throws InterruptedException, ExecutionException {
        // Waiting here would stall the main thread, so the call is refused there.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        Preconditions.checkBackground();
        Preconditions.checkNotNull(task, "Task must not be null");
        if (task.isComplete()) {
            return getTaskResult(task);
        }
        // The same waiter is registered as the success, failure and cancellation listener, each on
        // the direct executor, before the thread waits on its latch. Any of the three outcomes can
        // therefore release the wait below.
        TaskCompletionWaiter waiter = new TaskCompletionWaiter();
        TaskExecutor executor = TaskExecutors.direct;
        task.addListener(executor, waiter);
        QueuedListener failureItem = new QueuedListener(executor, (FailureListener) waiter);
        ListenerQueue queue = task.queue;
        queue.enqueue(failureItem);
        task.verify();
        queue.enqueue(new QueuedListener(executor, (CancellationListener) waiter));
        task.verify();
        waiter.latch.await();
        return getTaskResult(task);
    }

    /**
     * Uses the same registration as awaitTask, but the wait is bounded to timeoutSeconds seconds.
     * If the latch has not opened by then, a TimeoutException is thrown and the task itself is not
     * cancelled here.
     */
    public static Object awaitTaskTimeout(Task task, long timeoutSeconds) throws InterruptedException, ExecutionException, TimeoutException {
        TimeUnit unit = TimeUnit.SECONDS;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        Preconditions.checkBackground();
        Preconditions.checkNotNull(task, "Task must not be null");
        Preconditions.checkNotNull(unit, "TimeUnit must not be null");
        if (task.isComplete()) {
            return getTaskResult(task);
        }
        TaskCompletionWaiter waiter = new TaskCompletionWaiter();
        TaskExecutor executor = TaskExecutors.direct;
        task.addListener(executor, waiter);
        QueuedListener failureItem = new QueuedListener(executor, (FailureListener) waiter);
        ListenerQueue queue = task.queue;
        queue.enqueue(failureItem);
        task.verify();
        queue.enqueue(new QueuedListener(executor, (CancellationListener) waiter));
        task.verify();
        if (!waiter.latch.await(timeoutSeconds, unit)) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        return getTaskResult(task);
    }

    /**
     * Returns a new, unfinished task right away. The task and the callable are wrapped together in
     * the work item handed to the executor.
     */
    public static Task callAsync(Executor executor, Callable callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        Task task = new Task();
        executor.execute(new CallableRunner(task, callable, 6, false));
        return task;
    }

    /**
     * Throws when offset or byteCount is negative, when offset lies past size, or when the range
     * would run past size. ORing offset and byteCount sets the sign bit if either is negative.
     * Comparing size - offset with byteCount avoids the overflow that offset + byteCount could
     * hit. Example: size 10, offset 4 and byteCount 7 give 6 < 7 and throw; byteCount 6 passes.
     */
    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    // Parses an IPv6 literal (optionally with an embedded IPv4 suffix) into a 16-byte address.
    public static final InetAddress parseIpv6(String input, int pos, int limit) {
        // Reads input[pos, limit) and returns null for malformed text: input left after eight
        // groups, a second "::", a group of zero or more than four hex digits, a missing ':'
        // between groups, or a bad IPv4 tail. b is the next byte to fill, compress is the byte
        // index right after a "::" (or -1), and groupOffset is where the current group's digits
        // start. Example "1::2": group 1 fills bytes 0-1, "::" sets b and compress to 4, and group
        // 2 fills bytes 4-5 before the expansion below moves it.
        try {
            byte[] address = new byte[16];
            int b = 0;
            int compress = -1;
            int groupOffset = -1;
            while (pos < limit) {
                if (b == 16) {
                    return null;
                }
                int afterColons = pos + 2;
                if (afterColons <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                    if (compress != -1) {
                        return null;
                    }
                    // The "::" reserves one group before compress, so it always stands for at
                    // least one zero group. Those bytes stay zero because the array starts zeroed.
                    b += 2;
                    compress = b;
                    // Input that ends in "::" leaves nothing after it to parse.
                    if (afterColons == limit) {
                        break;
                    }
                    groupOffset = afterColons;
                } else {
                    // Every group after the first needs a ':' separator. A '.' in its place means
                    // the group just read was really the first IPv4 octet.
                    if (b != 0) {
                        if (!StringsKt.startsWith(input, ":", pos, false)) {
                            if (StringsKt.startsWith(input, ".", pos, false)) {
                                // Decode the trailing dotted IPv4 part into the last four bytes.
                                int addressOffset;
                                // The IPv4 part overwrites the two bytes of the group just parsed
                                // (b - 2) and must fill exactly four bytes, ending at b + 2. Tails
                                // such as "1.2.3" or five octets therefore give null.
                                int addressStart = addressOffset = b - 2;
                                int digitEnd;
                                for (; groupOffset < limit; groupOffset = digitEnd) {
                                    if (addressOffset == 16) {
                                        return null;
                                    }
                                    if (addressOffset != addressStart) {
                                        if (input.charAt(groupOffset) != '.') {
                                            return null;
                                        }
                                        groupOffset++;
                                    }
                                    int octet = 0;
                                    for (digitEnd = groupOffset; digitEnd < limit; digitEnd++) {
                                        char c = input.charAt(digitEnd);
                                        if (Intrinsics.compare(c, 48) < 0 || Intrinsics.compare(c, 57) > 0) {
                                            break;
                                        }
                                        // A digit after a leading zero is rejected, so "01" is
                                        // refused while a lone "0" or "10" is accepted.
                                        if (octet == 0 && groupOffset != digitEnd) {
                                            return null;
                                        }
                                        octet = octet * 10 + c - 48;
                                        // The octet is refused as soon as its running value passes
                                        // 255.
                                        if (octet > 255) {
                                            return null;
                                        }
                                    }
                                    // An empty octet, as in "1..2" or a trailing dot, is refused.
                                    if (digitEnd - groupOffset == 0) {
                                        return null;
                                    }
                                    address[addressOffset] = (byte) octet;
                                    addressOffset++;
                                }
                                if (addressOffset == b + 2) {
                                    b += 2;
                                    break;
                                }
                            }
                            return null;
                        }
                        pos++;
                    }
                    groupOffset = pos;
                }
                int value = 0;
                // Reads hex digits up to the first character for which Util.parseHexDigit returns
                // -1.
                for (pos = groupOffset; pos < limit; pos++) {
                    int hexDigit = Util.parseHexDigit(input.charAt(pos));
                    if (hexDigit == -1) {
                        break;
                    }
                    value = (value << 4) + hexDigit;
                }
                int groupLength = pos - groupOffset;
                // A 16-bit group holds at most four hex digits, so "12345" is refused.
                if (groupLength == 0 || groupLength > 4) {
                    return null;
                }
                // A "::" that took the last two bytes leaves no room for a group after it.
                if (b == 16) {
                    return null;
                }
                int next = b + 1;
                // Stores the group high byte first: a value of 0xabcd becomes 0xab, then 0xcd.
                address[b] = (byte) (0xff & value >>> 8);
                b += 2;
                address[next] = (byte) (value & 0xff);
            }
            // Fewer than 16 bytes is valid only with a "::". The bytes after compress move to the
            // end of the array and the gap is zero-filled. In "1::2", b is 6 and compress is 4, so
            // 2 bytes move from index 4 to index 14 and indexes 4 through 13 are cleared.
            if (b != 16) {
                if (compress == -1) {
                    return null;
                }
                int compressed = b - compress;
                System.arraycopy(address, compress, address, 16 - compressed, compressed);
                Arrays.fill(address, compress, 16 - b + compress, (byte) 0);
            }
            return InetAddress.getByAddress(address);
        } catch (Throwable e) {
            // InetAddress.getByAddress declares the checked UnknownHostException, which is
            // rethrown unchanged through sneakyThrow without being declared here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a task that already holds result, set through setResult.
     */
    public static Task taskFromResult(Object result) {
        Task task = new Task();
        task.setResult(result);
        return task;
    }

    /**
     * Parses "type/subtype" followed by parameters. The type/subtype must match at the very start,
     * or an IllegalArgumentException is thrown. Parameters are then matched one after another from
     * where the previous match ended; text that does not match aborts with an exception quoting
     * the leftover part. The MediaType keeps the original string plus a flat array that alternates
     * names and values.
     */
    public static MediaType toMediaType(String value) {
        Intrinsics.checkNotNullParameter(value, "<this>");
        Matcher typeSubtype = TYPE_SUBTYPE.matcher(value);
        if (!typeSubtype.lookingAt()) {
            String message = "No subtype found for: \"" + value + "\"";
            throw new IllegalArgumentException(message.toString());
        }
        String type = typeSubtype.group(1);
        Intrinsics.checkNotNullExpressionValue(type, "typeSubtype.group(1)");
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        Intrinsics.checkNotNullExpressionValue(type.toLowerCase(locale), "this as java.lang.String).toLowerCase(locale)");
        String subtype = typeSubtype.group(2);
        Intrinsics.checkNotNullExpressionValue(subtype, "typeSubtype.group(2)");
        Intrinsics.checkNotNullExpressionValue(subtype.toLowerCase(locale), "this as java.lang.String).toLowerCase(locale)");
        ArrayList parameterNamesAndValues = new ArrayList<>();
        Matcher parameter = PARAMETER.matcher(value);
        int start = typeSubtype.end();
        while (start < value.length()) {
            parameter.region(start, value.length());
            if (!parameter.lookingAt()) {
                String rest = value.substring(start);
                Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
                String message = "Parameter is not formatted correctly: \"" + rest + "\" for: \"" + value + "\"";
                throw new IllegalArgumentException(message.toString());
            }
            String name = parameter.group(1);
            // A parameter match without a name group yields no pair, and scanning moves past it.
            if (name == null) {
                start = parameter.end();
                continue;
            }
            String token = parameter.group(2);
            // The value comes from group 2, or from group 3 when group 2 is absent. A group-2
            // value wrapped in single quotes and longer than two characters loses its quotes, so
            // 'abc' becomes abc while '' is kept as it is.
            if (token == null) {
                token = parameter.group(3);
            } else if (StringsKt.startsWith(token, "'", false) && token.endsWith("'") && token.length() > 2) {
                token = token.substring(1, token.length() - 1);
                Intrinsics.checkNotNullExpressionValue(token, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            }
            parameterNamesAndValues.add(name);
            parameterNamesAndValues.add(token);
            start = parameter.end();
        }
        return MediaType.get(value);
    }

    // Maps primitive classes to their boxed counterparts.
    public static final Class javaObjectType(KClass type) {
        Intrinsics.checkNotNullParameter(type, "<this>");
        Class jClass = ((ClassReference) type).getJClass();
        // Only primitive classes are swapped: int.class gives Integer.class and void.class gives
        // Void.class. Reference classes are returned unchanged.
        if (jClass.isPrimitive()) {
            switch (jClass.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return jClass;
    }

    /**
     * Opens a fixed preferences file in mode 0, which is Context.MODE_PRIVATE. The application
     * context is used when available, so any context from the same app reaches the same file. The
     * given context is used only when getApplicationContext returns null.
     */
    public static SharedPreferences getMessagingPreferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }

        return context.getSharedPreferences("com.google.firebase.messaging", 0);
    }

    // Last element of the progression from start to end with the given step.
    public static final int lastProgressionValue(int start, int end, int step) {
        // Returns the last value start + k*step that does not pass end. Java's % can be negative,
        // so each remainder is shifted into [0, step) before the difference is taken. Example:
        // start 0, end 10, step 3 give end remainder 1 and start remainder 0, so the difference is
        // 1 and the result is 9 (0, 3, 6, 9). With start 1 the difference is 0, and end 10 itself
        // is returned.
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int difference = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                return end - (difference < 0 ? difference + step : difference);
            }
        } else {
            // This branch is reached with step <= 0, and a zero step is rejected.
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // The descending case mirrors the ascending one with the step negated. Start 10, end
            // 0, step -3 give start remainder 1 and end remainder 0, so the result is 1 (10, 7, 4,
            // 1).
            if (start > end) {
                int negatedStep = -step;
                int startMod = start % negatedStep;
                int startRem = startMod < 0 ? startMod + negatedStep : startMod;
                int endMod = end % negatedStep;
                int difference = (startRem - (endMod < 0 ? endMod + negatedStep : endMod)) % negatedStep;
                return (difference < 0 ? difference + negatedStep : difference) + end;
            }
        }
        // Returns end unchanged when start equals end or already lies past it in the step's
        // direction.
        return end;
    }

    /**
     * Returns an immutable one-element list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static List listOf(Object element) {
        List list = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    // Alternates the characters of both strings, starting with the first one.
    public static String interleave(String first, String second) {
        // first must be as long as second or exactly one character longer; otherwise
        // IllegalArgumentException is thrown. Example: "ace" and "bd" give "abcde", and "ab" and
        // "cd" give "acbd".
        int lengthDifference = first.length() - second.length();
        if (lengthDifference < 0 || lengthDifference > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        int length = first.length();
        int capacity = second.length() + length;
        StringBuilder builder = new StringBuilder(capacity);
        for (int i = 0; i < first.length(); i++) {
            builder.append(first.charAt(i));
            if (second.length() > i) {
                builder.append(second.charAt(i));
            }
        }
        return builder.toString();
    }

    /**
     * Removes every comma and trims trailing '.' characters. It parses only when
     * StringsKt.toDoubleOrNull accepts the result; anything else, including a
     * NumberFormatException, yields null. Because commas go first, "1,250" can be read as 1250.
     */
    public static Double parseDoubleOrNull(String text) {
        String cleaned = StringsKt.trimEnd(text.replace(",", ""), '.');
        Intrinsics.checkNotNullParameter(cleaned, "<this>");
        try {
            Double number = StringsKt.toDoubleOrNull(cleaned);
            if (number != null) {
                return number;
            }
        } catch (NumberFormatException e) {}
        return null;
    }

    /**
     * Picks one amount from free text by trying sources in a fixed order and returning the first
     * that parses: group 1 of totalAirtimePattern, then nairaPattern matches, then balancePattern
     * matches. Each candidate goes through parseDoubleOrNull, so one that does not parse only
     * moves the search on. Null means no candidate parsed.
     */
    public static Double parseDoubleFromText(String whole) {
        Intrinsics.checkNotNullParameter(whole, "whole");
        Regex numberedList = AirtimeReader.numberedListPattern;
        Matcher listMatcher = numberedList.toPattern().matcher(whole);
        Intrinsics.checkNotNullExpressionValue(listMatcher, "matcher(...)");
        java.util.regex.MatchResult listMatch;
        if (!listMatcher.find(0)) {
            listMatch = null;
        } else {
            listMatch = listMatcher.toMatchResult();
        }
        // Text from the numberedListPattern match onward is ignored. A match starting at index 0,
        // 1 or 2 makes the method return null at once.
        if (listMatch != null) {
            if (listMatch.start() < 3) {
                return null;
            }
            whole = whole.substring(0, listMatch.start());
            Intrinsics.checkNotNullExpressionValue(whole, "substring(...)");
        }
        Regex totalAirtime = AirtimeReader.totalAirtimePattern;
        Matcher totalMatcher = totalAirtime.toPattern().matcher(whole);
        Intrinsics.checkNotNullExpressionValue(totalMatcher, "matcher(...)");
        java.util.regex.MatchResult totalMatch;
        if (!totalMatcher.find(0)) {
            totalMatch = null;
        } else {
            totalMatch = totalMatcher.toMatchResult();
        }
        if (totalMatch != null) {
            Number number = parseDoubleOrNull(totalMatch.group(1));
            if (number != null) {
                return number.doubleValue();
            }
        }
        // The nairaPattern matches are collected into a list because both passes below walk them.
        List nairaMatches = SequencesKt.toList(AirtimeReader.nairaPattern.findAll(whole, 0));
        // First pass: amounts preceded by an airtime hint and no data hint.
        for (MatchResult match : (List<MatchResult>) nairaMatches) {
            // Only the up to 32 characters just before the amount are checked for hints. Math.max
            // keeps the window from starting before index 0.
            String before = whole.substring(Math.max(0, match.getRange().getStart() - 32), match.getRange().getStart());
            Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
            if (AirtimeReader.airtimeHintPattern.containsMatchIn(before) && !AirtimeReader.dataHintPattern.containsMatchIn(before)) {
                Number number = parseDoubleOrNull(match.getGroupValues().get(1));
                if (number != null) {
                    return number.doubleValue();
                }
            }
        }
        // Second pass: any amount not preceded by a data hint.
        for (MatchResult match : (List<MatchResult>) nairaMatches) {
            String before = whole.substring(Math.max(0, match.getRange().getStart() - 32), match.getRange().getStart());
            Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
            if (!AirtimeReader.dataHintPattern.containsMatchIn(before)) {
                Number number = parseDoubleOrNull(match.getGroupValues().get(1));
                if (number != null) {
                    return number.doubleValue();
                }
            }
        }
        // Each balance match is checked in turn, and the first accepted one that parses is
        // returned.
        Sequence balanceMatches = AirtimeReader.balancePattern.findAll(whole, 0);
        Iterator iterator = balanceMatches.iterator();
        while (iterator.hasNext()) {
            MatchResult match = (MatchResult) iterator.next();
            MatchGroup group = match.getGroups().get(1);
            Intrinsics.checkNotNull(group);
            // A match is skipped when the text after its group 1, cut to six characters by
            // take, matches unitPrefixPattern.
            String after = whole.substring(group.getRange().getLast() + 1);
            Intrinsics.checkNotNullExpressionValue(after, "substring(...)");
            String prefix = StringsKt.take(after, 6);
            if (!AirtimeReader.unitPrefixPattern.containsMatchIn(prefix)) {
                Number number = parseDoubleOrNull(match.getGroupValues().get(1));
                if (number != null) {
                    return number.doubleValue();
                }
            }
        }
        return null;
    }

    /**
     * Builds a public-key pin: "sha256/" followed by the padded Base64 of the SHA-256 digest of
     * the certificate's encoded public key. The digest is always 32 bytes, so the output holds (32
     * + 2) / 3 * 4 = 44 characters. Ten full 3-byte blocks make 40 of them, and the 2 leftover
     * bytes make three characters plus one '='.
     */
    public static String sha256Pin(X509Certificate certificate) throws NoSuchAlgorithmException {
        StringBuilder builder = new StringBuilder("sha256/");
        ByteString empty = ByteString.EMPTY;
        byte[] encoded = certificate.getPublicKey().getEncoded();
        Intrinsics.checkNotNullExpressionValue(encoded, "publicKey.encoded");
        int length = encoded.length;
        long size = encoded.length;
        int i = 0;
        checkOffsetAndCount(size, 0, length);
        byte[] keyBytes = Arrays.copyOfRange(encoded, 0, length);
        ByteString key = ByteString.of(keyBytes);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(keyBytes, 0, key.size());
        byte[] hash = digest.digest();
        Intrinsics.checkNotNull(hash);
        ByteString.of(hash);
        byte[] map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullParameter(map, "map");
        // Base64-encode the hash with padding.
        byte[] out = new byte[(hash.length + 2) / 3 * 4];
        int end = hash.length - hash.length % 3;
        int index = 0;
        // Each pass turns three bytes into four 6-bit indexes into the Base64 alphabet. The & 0xff
        // removes the sign extension of Java's signed bytes before shifting.
        while (i < end) {
            byte b0 = hash[i];
            int thirdIndex = i + 2;
            byte b1 = hash[i + 1];
            i += 3;
            byte b2 = hash[thirdIndex];
            out[index] = map[(b0 & 0xff) >> 2];
            out[index + 1] = map[(b0 & 3) << 4 | (b1 & 0xff) >> 4];
            int lastIndex = index + 3;
            out[index + 2] = map[(b1 & 0xf) << 2 | (b2 & 0xff) >> 6];
            index += 4;
            out[lastIndex] = map[b2 & 0x3f];
        }
        int remainder = hash.length - end;
        // Leftover bytes are handled here: two give three characters and one '=' (61), one gives
        // two characters and "==", and none needs nothing.
        if (remainder != 1) {
            if (remainder == 2) {
                byte b0 = hash[i];
                byte b1 = hash[i + 1];
                out[index] = map[(b0 & 0xff) >> 2];
                int thirdIndex = index + 2;
                out[1 + index] = map[(b0 & 3) << 4 | (b1 & 0xff) >> 4];
                index += 3;
                out[thirdIndex] = map[(b1 & 0xf) << 2];
                out[index] = 61;
            }
        } else {
            byte b0 = hash[i];
            out[index] = map[(b0 & 0xff) >> 2];
            int thirdIndex = 2 + index;
            out[1 + index] = map[(b0 & 3) << 4];
            index += 3;
            out[thirdIndex] = 61;
            out[index] = 61;
        }
        Charset utf8 = Charsets.UTF_8;
        return builder.append(new String(out, utf8)).toString();
    }

    /**
     * Lists the active SIM subscriptions as Sim objects ordered by SubscriptionSlotComparator. When
     * READ_PHONE_STATE is not granted (0 is PERMISSION_GRANTED), the empty list is returned. The
     * same happens when reading the subscription list throws SecurityException.
     */
    public static List<Sim> getActiveSimInfos(Context context) {
        int phoneStatePermission = context.checkSelfPermission("android.permission.READ_PHONE_STATE");
        List empty = CollectionsKt.emptyList();
        if (phoneStatePermission != 0) {
            return empty;
        }
        SubscriptionManager subscriptionManager;
        ArrayList sims;
        Iterator iterator;
        try {
            subscriptionManager = context.getSystemService(SubscriptionManager.class);
            List subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            // A null subscription list is treated as no subscriptions.
            if (subscriptions == null) {
                subscriptions = empty;
            }
            SubscriptionSlotComparator comparator = new SubscriptionSlotComparator();
            Iterable sorted;
            // Zero or one entry needs no sorting and is taken as a list directly.
            if (subscriptions.size() <= 1) {
                sorted = CollectionsKt.toList(subscriptions);
            } else {
                Object[] array = subscriptions.toArray(new Object[0]);
                Intrinsics.checkNotNullParameter(array, "<this>");
                if (array.length > 1) {
                    Arrays.sort(array, comparator);
                }
                sorted = ArraysKt.asList(array);
            }
            sims = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
            iterator = sorted.iterator();
        } catch (SecurityException e) {
            return empty;
        }
        while (true) {
            SubscriptionInfo info;
            try {
                if (!iterator.hasNext()) {
                    return sims;
                }
                info = (SubscriptionInfo) iterator.next();
            } catch (SecurityException e) {
                break;
            }
            String phoneNumber;
            try {
                // On API 33 and later, when READ_PHONE_NUMBERS is granted, the number is read
                // through SubscriptionManager.getPhoneNumber; otherwise it comes from the
                // SubscriptionInfo. A missing number or any exception gives an empty string, so a
                // SIM is still listed without one.
                if (Build.VERSION.SDK_INT >= 33
                        && context.checkSelfPermission("android.permission.READ_PHONE_NUMBERS") == 0) {
                    phoneNumber = subscriptionManager.getPhoneNumber(info.getSubscriptionId());
                    Intrinsics.checkNotNullExpressionValue(phoneNumber, "getPhoneNumber(...)");
                } else {
                    phoneNumber = info.getNumber();
                    if (phoneNumber == null) {
                        phoneNumber = "";
                    }
                }
            } catch (Exception e) {
                phoneNumber = "";
            }
            try {
                // Platform slot indexes start at 0, so the first slot is stored as 1.
                int slot = info.getSimSlotIndex() + 1;
                int subscriptionId = info.getSubscriptionId();
                CharSequence carrierName = info.getCarrierName();
                if (carrierName == null) {
                    carrierName = "";
                }

                sims.add(new Sim(slot, subscriptionId, carrierName.toString(), phoneNumber));
            } catch (SecurityException e) {
                break;
            }
        }
        // This return is reached only after a SecurityException broke the loop; the normal end
        // returns sims from inside the loop.
        return empty;
    }

    /**
     * Returns a canonical form of host, or null when none can be made. Text containing ':' is
     * treated as an IPv6 literal, optionally in square brackets, and is reprinted with zero runs
     * compressed. Other text is converted with IDN.toASCII, lowercased in Locale.US and checked
     * character by character.
     */
    public static final String canonicalizeHost(String host) {
        Intrinsics.checkNotNullParameter(host, "<this>");
        boolean hasColon = host.contains(":");
        int i = 0;
        int longestRunOffset = -1;
        if (hasColon) {
            InetAddress inetAddress;
            if (StringsKt.startsWith(host, "[", false) && host.endsWith("]")) {
                inetAddress = parseIpv6(host, 1, host.length() - 1);
            } else {
                inetAddress = parseIpv6(host, 0, host.length());
            }
            if (inetAddress != null) {
                byte[] address = inetAddress.getAddress();
                if (address.length == 16) {
                    // Find the longest run of zero groups to collapse into "::".
                    int longestRunLength = 0;
                    int runEnd;
                    // Scans the address in 2-byte groups. A run must cover at least two groups (4
                    // bytes) to be collapsed, and only a strictly longer run replaces the best
                    // one, so the first of equal runs wins. For groups 1,0,0,0,0,0,0,1 the run
                    // starts at byte 2 with length 12.
                    for (int runStart = 0; runStart < address.length; runStart = runEnd + 2) {
                        for (runEnd = runStart; runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0; runEnd += 2) {}
                        int runLength = runEnd - runStart;
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = runStart;
                            longestRunLength = runLength;
                        }
                    }
                    Buffer result = new Buffer();
                    while (i < address.length) {
                        // The whole run is written as a single ':' (58), which forms "::" with the
                        // separator written before the next group. A run reaching the end gets its
                        // second ':' here. A run at the start gets its second ':' from the next
                        // group's separator.
                        if (i == longestRunOffset) {
                            result.writeByte(58);
                            i += longestRunLength;
                            if (i == 16) {
                                result.writeByte(58);
                            }
                            continue;
                        }
                        if (i > 0) {
                            result.writeByte(58);
                        }
                        byte high = address[i];
                        byte[] bytes = Util.EMPTY_BYTE_ARRAY;
                        // Each group is written as hexadecimal digits, without leading zeros.
                        result.writeHexadecimalUnsignedLong((high & 0xff) << 8 | address[i + 1] & 0xff);
                        i += 2;
                    }
                    return result.readString(Charsets.UTF_8);
                }
                // A 4-byte result is returned in dotted form through getHostAddress.
                // InetAddress.getByAddress produces one for IPv4-mapped input such as
                // ::ffff:1.2.3.4.
                if (address.length != 4) {
                    throw new AssertionError("Invalid IPv6 address: '" + host + "'");
                }
                return inetAddress.getHostAddress();
            }
        } else {
            // IDN.toASCII throws IllegalArgumentException for names it cannot convert; the catch
            // below turns that into null.
            try {
                String ascii = IDN.toASCII(host);
                Intrinsics.checkNotNullExpressionValue(ascii, "toASCII(host)");
                Locale locale = Locale.US;
                Intrinsics.checkNotNullExpressionValue(locale, "US");
                String lowercase = ascii.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowercase, "this as java.lang.String).toLowerCase(locale)");
                // The host is invalid, and null is returned, when the result is empty or holds
                // control characters (code 31 or less), codes 127 and above, or a character found
                // by the indexOfAny lookup in the listed set.
                if (lowercase.length() != 0) {
                    int length = lowercase.length();
                    for (int j = 0; j < length; j++) {
                        char c = lowercase.charAt(j);
                        if (Intrinsics.compare(c, 31) <= 0 || Intrinsics.compare(c, 127) >= 0
                                || StringsKt.indexOf(" #%/:?@[\\]", c, 0, false) != -1) {
                            return null;
                        }
                    }
                    return lowercase;
                }
            } catch (IllegalArgumentException e) {}
        }
        return null;
    }

    /**
     * Turns a finished task into a value or an exception. Success returns the result, cancellation
     * throws CancellationException, and any other outcome throws ExecutionException wrapping the
     * task's exception. Callers pass only finished tasks, as both waiting methods do.
     */
    public static Object getTaskResult(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.canceled) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(task.getException());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the throwable is rethrown as it is and
        // callers need not declare checked exceptions. The RuntimeException return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
