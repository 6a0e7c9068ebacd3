// Sample observer: sums up the unread messages of one conversation.
function observe(input) {
  var unread = input.messages.filter(function (message) { return !message.read; });
  return {
    conversation: input.conversation,
    unread: unread.length,
    from: unread.map(function (message) { return message.from; })
  };
}
